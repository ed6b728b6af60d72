/*
 * Maps a DeviceDataDownloadStatus row to a device's MAC, serial, retry count and downloaded flag,
 * writing all four columns in putValues and reading them back in readValues.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Failed connections per device; the scan stops retrying a device after a few.
 */
public class SqliteDeviceDataDownloadStatus extends SqLiteModel<SqliteDeviceDataDownloadStatus> {

    private static final String TAG = "SqliteDeviceDataDownloadStatus";
    /** Name of the table. */
    public static final String TABLE = "DeviceDataDownloadStatus";

    private String deviceMac;
    private String deviceSN;
    /**
     * Starts at 0 on a new record; setRetryAttempts replaces the value rather than adding to it.
     */
    private int retryAttempts;
    private boolean downloaded;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqliteDeviceDataDownloadStatus newRecord() {
        return new SqliteDeviceDataDownloadStatus();
    }

    @Override
    protected void putValues(ContentValues values) {
        values.put("DeviceMAC", deviceMac);
        values.put("DeviceSN", deviceSN);
        values.put("RetryAttempts", retryAttempts);
        // Stored through the Boolean overload, as 1 or 0.
        values.put("Downloaded", downloaded);
    }

    @Override
    protected void readValues(Cursor c) {
        // getColumnIndexOrThrow fails with IllegalArgumentException if the query left out a
        // column, so loads must select all four.
        deviceMac = c.getString(c.getColumnIndexOrThrow("DeviceMAC"));
        deviceSN = c.getString(c.getColumnIndexOrThrow("DeviceSN"));
        retryAttempts = c.getInt(c.getColumnIndexOrThrow("RetryAttempts"));
        // Compared with 1, so only a stored 1 reads back as true.
        downloaded = c.getInt(c.getColumnIndexOrThrow("Downloaded")) == 1;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
