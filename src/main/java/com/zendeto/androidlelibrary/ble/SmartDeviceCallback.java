package com.zendeto.androidlelibrary.ble;

import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Receives what a SmartDeviceManager learns from its device. Every method is called on the main
 * thread.
 */
public interface SmartDeviceCallback {
    /**
     * The link is up and the device accepted the password; commands may be sent now.
     */
    void onConnect(SmartDevice device);

    /**
     * The link is gone, or connect gave up after its attempts. Called once per connect.
     */
    void onDisconnect(SmartDevice device);

    /**
     * Progress of the link, such as "Connecting" or "Connection failed". retrying is true when
     * another connection attempt follows.
     */
    void onConnectStateChange(SmartDevice device, String status, Boolean retrying);

    /**
     * A message for the user. A refused login sends exactly "Password Wrong".
     */
    void onUpdate(SmartDevice device, String message);

    /**
     * Part of the interface for callers that show the link's signal; SmartDeviceManager does not
     * call it.
     */
    void onUpdateRssi(SmartDevice device, int rssi, int value1, double value2, String text);

    /**
     * The device's reply to a command. Every entry carries the command and its StatusId (1 means
     * done); see SmartDeviceManager for the entries each command gives. rawData holds the reply as
     * received.
     */
    void onCommandData(SmartDevice device, ArrayList<CommandDataModel> listData, ByteArrayOutputStream rawData);

    /**
     * All event records announced by a READ_AVAILABLE_UNREAD_EVENT or FETCH_DATA reply have
     * arrived. rawData holds them as received, 16 bytes each; listData holds them as parsed by
     * DataParserV2.
     */
    void onData(SmartDevice device, Commands command, ArrayList<BLETagModel> listData, ByteArrayOutputStream rawData);

    /**
     * Record current of total has arrived (both counted from 1).
     */
    void onDataProgress(SmartDevice device, int current, int total);

    /**
     * Part of the interface for image-taking devices; SmartDeviceManager does not call it.
     */
    void onImageDownloadProgress(SmartDevice device, int current, int total);

    /**
     * Part of the interface for image-taking devices; SmartDeviceManager does not call it.
     */
    void onImageDownloadCompleted(SmartDevice device, boolean isSuccess, ByteArrayOutputStream imageData);
}
