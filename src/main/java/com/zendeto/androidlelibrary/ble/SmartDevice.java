package com.zendeto.androidlelibrary.ble;

import android.content.Context;

import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceCommand;

/**
 * One device as BluetoothLeScanner decoded it from an advertisement, plus the password that
 * SmartDeviceManager.connect logs in with.
 */
public class SmartDevice {
    private final String address;
    private final String name;
    private final String serialNumber;
    private final SmartDeviceType smartDeviceType;
    private final int rssi;
    private final boolean eventDataAvailable;
    private final boolean multiDoorEnable;
    private String password = "";
    private boolean multiPasswordEnable;

    SmartDevice(String address, String name, String serialNumber, SmartDeviceType smartDeviceType, int rssi,
                boolean eventDataAvailable, boolean multiDoorEnable) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        this.smartDeviceType = smartDeviceType;
        this.rssi = rssi;
        this.eventDataAvailable = eventDataAvailable;
        this.multiDoorEnable = multiDoorEnable;
    }

    /**
     * The Bluetooth address with colons, such as "1C:CA:E3:20:00:05".
     */
    public String getAddress() {
        return address;
    }

    /**
     * The advertised local name; "" when the advertisement had none.
     */
    public String getName() {
        return name;
    }

    /**
     * The advertised serial number in decimal, such as "90005"; "" for a device in DFU mode.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public SmartDeviceType getSmartDeviceType() {
        return smartDeviceType;
    }

    /**
     * Signal strength of the advertisement in dBm (negative).
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * True when the advertisement said that event records wait to be read.
     */
    public boolean isEventDataAvailable() {
        return eventDataAvailable;
    }

    /**
     * True when the advertisement said the controller serves a cooler with two doors.
     */
    public boolean isMultiDoorEnable() {
        return multiDoorEnable;
    }

    /**
     * True when remote commands for this device wait in SqLiteDeviceCommand (ExecutedAt = 0).
     */
    public boolean isRemoteCommandsAvailable(Context context) {
        return !new SqLiteDeviceCommand().load(context, "ExecutedAt = 0 and MacAddress = ?",
                new String[]{Utils.getRemoveColonMacFormat(address)}).isEmpty();
    }

    /**
     * Makes SmartDeviceManager log in with the multi-password form, which the controller checks
     * against its level passwords as well as its main password.
     */
    public void setIsMultiPasswordEnable(boolean multiPasswordEnable) {
        this.multiPasswordEnable = multiPasswordEnable;
    }

    boolean isMultiPasswordEnable() {
        return multiPasswordEnable;
    }

    /**
     * The password SmartDeviceManager.connect logs in with.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
