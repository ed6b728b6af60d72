/*
 * Listener for one smart device's events: each method gets the SmartDevice it concerns plus
 * details such as signal strength with tx power and distance, firmware number, status and log
 * messages, connect and disconnect, download progress and the downloaded tag list with records
 * left, failure reasons flagged by kind, deep-sleep disabling, and remote command progress and
 * finish.
 */
package com.melretia.fddfusync.gbrone.sdk.callback;

import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.model.BLETagModel;

import java.util.ArrayList;

import org.json.JSONObject;

public interface SmartCallback {
    void onUpdateRssi(SmartDevice smartDevice, int rssi, int txPower, double distance, String macAddress);

    void onUpdateFirmwareNumber(SmartDevice smartDevice, String firmwareNumber);

    void onUpdate(SmartDevice smartDevice, String message);

    void onLogUpdate(SmartDevice smartDevice, String message);

    void onDeviceConnected(SmartDevice smartDevice);

    void onDeviceDisconnected(SmartDevice smartDevice);

    void onDataProgress(SmartDevice smartDevice, int progress, int total);

    void onDataDownloaded(SmartDevice smartDevice, boolean result, ArrayList<BLETagModel> bleTagList, int leftOverRecord);

    void onFailReason(SmartDevice smartDevice, String reason, boolean isInitError, boolean isConnectionFailed, boolean isFbError);

    void onDisableDeepSleep(SmartDevice smartDevice, boolean result);

    void onRemoteCommandsExecutionProcess(SmartDevice smartDevice, JSONObject jsonObject, int progress, int total);

    void onRemoteCommandsExecutionFinished(SmartDevice smartDevice, int statusCode, String message);
}
