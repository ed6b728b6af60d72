/*
 * An immutable holder, set once in the constructor, for one controller's identity values; SyncData
 * keeps one of these next to the decoded payload.
 */
package com.brivibex.elstat.sdk.implementation.model;

/**
 * The controller a sync came from: serial, Bluetooth address, firmware, asset id and the customer
 * code it is commissioned to.
 */
public class NexoControllerData {
    private final String serialNumber;
    private final String macAddress;
    private final String firmwareVersion;
    private final String assetId;
    /**
     * Boxed, so it may hold null; code that unboxes it into an int throws NullPointerException on
     * null.
     */
    private final Integer customerCode;

    /**
     * Every argument is stored as given, with no checks, so any of them may be null.
     */
    public NexoControllerData(String serialNumber, String macAddress, String firmwareVersion, String assetId, Integer customerCode) {
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.assetId = assetId;
        this.customerCode = customerCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getAssetId() {
        return assetId;
    }

    public Integer getCustomerCode() {
        return customerCode;
    }
}
