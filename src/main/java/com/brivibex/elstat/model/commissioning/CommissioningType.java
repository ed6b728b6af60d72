package com.brivibex.elstat.model.commissioning;

/**
 * Whom a controller belongs to: nobody, a customer, or a customer through an OEM.
 */
public enum CommissioningType {
    DECOMMISSIONED,
    COMMISSIONED,
    PARTIAL_OEM_COMMISSIONED,
    FULL_OEM_COMMISSIONED
}
