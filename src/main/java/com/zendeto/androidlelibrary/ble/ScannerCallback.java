package com.zendeto.androidlelibrary.ble;

import android.content.Context;

/**
 * Receives the results of a BluetoothLeScanner, on the main thread. The boolean passed to each
 * method is the enableWellington value given to the scanner's constructor.
 */
public interface ScannerCallback {
    /**
     * An advertisement of a controller (or, for ScanType.SmartAndDFUDevice, of a device in DFU
     * mode) was received. model is always null.
     */
    void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, SmartDevice device,
                       Context context, boolean enableWellington, SmartDeviceModel model);

    /**
     * The scan time given to startScanDevice has run out and the scan has stopped.
     */
    void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, Context context,
                        boolean enableWellington);

    /**
     * The scan could not start or was stopped by the system. errorCode is a ScanCallback
     * SCAN_FAILED_* code, or BluetoothLeScanner.ERROR_NO_BLUETOOTH / ERROR_BLUETOOTH_OFF; see
     * BluetoothLeScanner.scanFailureToString.
     */
    void onScanFailed(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, Context context,
                      boolean enableWellington, int errorCode);
}
