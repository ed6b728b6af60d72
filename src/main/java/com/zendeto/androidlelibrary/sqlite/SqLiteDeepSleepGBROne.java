/*
 * Maps a device's upgrade-and-sleep status to and from a row of the DeepSleepGBROne table.
 * putValues writes the three fields and readValues reads them back, while SqLiteModel handles the
 * row id, queries and saving.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Whether a GBR1 device was upgraded and put to sleep: status 1 means done, so the device is
 * skipped on later scans.
 */
public class SqLiteDeepSleepGBROne extends SqLiteModel<SqLiteDeepSleepGBROne> {

    private static final String TAG = "SqLiteDeepSleepGBROne";
    /** Name of the table. */
    public static final String TABLE = "DeepSleepGBROne";

    private String deviceMac;
    private String deviceSN;
    /**
     * A new record starts at 0, which is not the done value, until setStatus changes it.
     */
    private int status;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteDeepSleepGBROne newRecord() {
        // load calls this once per row, so each result is a separate instance.
        return new SqLiteDeepSleepGBROne();
    }

    @Override
    protected void putValues(ContentValues values) {
        values.put("DeviceMAC", deviceMac);
        values.put("DeviceSN", deviceSN);
        values.put("Status", status);
    }

    @Override
    protected void readValues(Cursor c) {
        deviceMac = c.getString(c.getColumnIndexOrThrow("DeviceMAC"));
        deviceSN = c.getString(c.getColumnIndexOrThrow("DeviceSN"));
        status = c.getInt(c.getColumnIndexOrThrow("Status"));
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * DeviceSN has a setter but no getter, so it is written on save but not exposed after a load.
     */
    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
