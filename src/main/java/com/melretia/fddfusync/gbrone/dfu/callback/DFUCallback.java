package com.melretia.fddfusync.gbrone.dfu.callback;

import com.zendeto.androidlelibrary.ble.SmartDevice;

public interface DFUCallback {
    void onFirmwareUpdate(SmartDevice device, String firmwareVersion);

    void onDFUFileMissing(SmartDevice device, String message);

    /**
     * Has no device argument, unlike the other callbacks.
     */
    void onBluetoothError(String message);

    void onDFUSuccess(SmartDevice device, String message);

    /**
     * Percentage of the firmware transfer completed, for example 45.
     */
    void onDFUProgress(SmartDevice device, int percentage);

    void onDFUStatusUpdate(SmartDevice device, String message);

    /**
     * Gives both the text to show and the detailed reason for the log.
     */
    void onDFUFailure(SmartDevice device, String errorMessage, String reason);

    void increaseDeviceCounter();
}
