/*
 * Maps one device's deep-sleep and firmware outcome to and from a row of the DeepSleepDevices
 * table, for SqLiteModel's loader and saver. putValues writes the nine fields under their column
 * names, and readValues reads them back from the cursor's current row, leaving the row id to
 * SqLiteModel. The Uploaded flag goes in as a boolean and comes out rebuilt from the stored
 * integer, so callers change it through setUploaded and then save again.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Deep-sleep and firmware results per device, queued for upload. Status is 1 when the device went
 * to sleep and 2 when it did not; the timestamp is in epoch seconds.
 */
public class SqLiteDeepSleepDevices extends SqLiteModel<SqLiteDeepSleepDevices> {

    private static final String TAG = "SqLiteDeepSleepDevices";
    /** Name of the table. */
    public static final String TABLE = "DeepSleepDevices";

    private String deviceMac;
    private String deviceSN;
    private String staticMac;
    private int status;
    /**
     * Epoch seconds held as a long and read back with getLong, so the value is not truncated to an
     * int.
     */
    private long timestamp;
    private int rssi;
    /**
     * The firmware outcome is text, not a flag, so any string the caller sets is stored as given.
     */
    private String fwSuccess;
    private String fwVersion;
    /**
     * ContentValues stores this as 1 for true and 0 for false.
     */
    private boolean uploaded;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteDeepSleepDevices newRecord() {
        return new SqLiteDeepSleepDevices();
    }

    @Override
    protected void putValues(ContentValues values) {
        // Column names differ in case from the field names, for example DeviceMAC and FWSuccess,
        // and must match the names used in readValues.
        values.put("DeviceMAC", deviceMac);
        values.put("DeviceSN", deviceSN);
        values.put("StaticMac", staticMac);
        values.put("Status", status);
        values.put("Timestamp", timestamp);
        values.put("Rssi", rssi);
        values.put("FWSuccess", fwSuccess);
        values.put("FwVersion", fwVersion);
        values.put("Uploaded", uploaded);
    }

    @Override
    protected void readValues(Cursor c) {
        deviceMac = c.getString(c.getColumnIndexOrThrow("DeviceMAC"));
        deviceSN = c.getString(c.getColumnIndexOrThrow("DeviceSN"));
        staticMac = c.getString(c.getColumnIndexOrThrow("StaticMac"));
        status = c.getInt(c.getColumnIndexOrThrow("Status"));
        timestamp = c.getLong(c.getColumnIndexOrThrow("Timestamp"));
        rssi = c.getInt(c.getColumnIndexOrThrow("Rssi"));
        fwSuccess = c.getString(c.getColumnIndexOrThrow("FWSuccess"));
        fwVersion = c.getString(c.getColumnIndexOrThrow("FwVersion"));
        // Only a stored 1 reads back as true; 0 or any other number reads back as false.
        uploaded = c.getInt(c.getColumnIndexOrThrow("Uploaded")) == 1;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getStaticMac() {
        return staticMac;
    }

    public void setStaticMac(String staticMac) {
        this.staticMac = staticMac;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getFWSuccess() {
        return fwSuccess;
    }

    public void setFWSuccess(String fwSuccess) {
        this.fwSuccess = fwSuccess;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
