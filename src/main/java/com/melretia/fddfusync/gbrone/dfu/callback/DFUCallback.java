package com.melretia.fddfusync.gbrone.dfu.callback;

import com.zendeto.androidlelibrary.ble.SmartDevice;

public interface DFUCallback {
    void onFirmwareUpdate(SmartDevice device, String connectedDeviceName);

    void onDFUFileMissing(SmartDevice device, String version);

    /**
     * Has no device argument, unlike the other callbacks.
     */
    void onBluetoothError(String message);

    void onDFUSuccess(SmartDevice device, String version);

    /**
     * Percentage of the firmware transfer completed, for example 45.
     */
    void onDFUProgress(SmartDevice device, int percentage);

    void onDFUStatusUpdate(SmartDevice device, String message);

    /**
     * Gives both a short error code and readable text, so callers can branch on the code.
     */
    void onDFUFailure(SmartDevice device, String errorMessageCode, String errorMessage);

    void increaseDeviceCounter();
}
