package com.zendeto.androidlelibrary.ble;

/**
 * What a BluetoothLeScanner reports.
 */
public enum ScanType {
    /**
     * Only controllers advertising in their normal mode.
     */
    SmartDevices,
    /**
     * Controllers in their normal mode and also devices waiting in DFU mode (their boot loader),
     * which are reported with SmartDeviceType.DFU.
     */
    SmartAndDFUDevice
}
