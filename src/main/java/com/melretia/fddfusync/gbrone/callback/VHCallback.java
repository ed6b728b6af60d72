/*
 * Declares callbacks about internet connectivity, Bluetooth scan errors, device counting, session
 * expiry, found devices, and firmware update status and progress. Most of them carry the
 * SmartDevice concerned. The interface holds no state and fixes no order of calls, so implementers
 * get whatever sequence their callers produce.
 */
package com.melretia.fddfusync.gbrone.callback;

import com.zendeto.androidlelibrary.ble.SmartDevice;

public interface VHCallback {

    void onInternetConnectivityChanged();

    void onBluetoothScanError(String message, boolean status);

    void deviceCounter();

    void showDeviceDetail(SmartDevice smartDevice);

    void onSessionExpired();

    void onDeviceFound(SmartDevice smartDevice, int connectionStatus);

    void onFirmwareUpdate(SmartDevice smartDevice, String firmwareVersion);

    void onStatusUpdate(SmartDevice smartDevice, String message);

    void onProgressUpdate(SmartDevice smartDevice, int progress);

    void onDFUStatusUpdate(SmartDevice smartDevice, String message);

    void onDFUProgress(SmartDevice smartDevice, int progress);

    void onDFUUpdates(SmartDevice smartDevice, String message, boolean finalUpdate, boolean sendFailLogsToDF101);
}
