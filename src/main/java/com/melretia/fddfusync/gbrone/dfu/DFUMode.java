package com.melretia.fddfusync.gbrone.dfu;

/**
 * To store DFU mode for device.
 */
public enum DFUMode {
    /**
     * Three states. Code that switches on this enum must handle NONE as well as both modes.
     */
    NONE, BOOTLOADER, APPLICATION
}
