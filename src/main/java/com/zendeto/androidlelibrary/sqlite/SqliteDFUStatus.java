/*
 * Maps a DFUStatus row to a record of a device's MAC, serial, static MAC, attempt count and
 * outcome, writing all five columns in putValues and reading them back in readValues.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The firmware upgrade result per device: whether it succeeded and how many attempts were made.
 */
public class SqliteDFUStatus extends SqLiteModel<SqliteDFUStatus> {

    private static final String TAG = "SqliteDFUStatus";
    /** Name of the table. */
    public static final String TABLE = "DFUStatus";

    private String deviceMac;
    private String deviceSN;
    private String staticMac;
    private int retryAttempts;
    private boolean success;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqliteDFUStatus newRecord() {
        return new SqliteDFUStatus();
    }

    @Override
    protected void putValues(ContentValues values) {
        // The key is DeviceMAC while the field is deviceMac; readValues uses the same key, so both
        // must change together.
        values.put("DeviceMAC", deviceMac);
        values.put("DeviceSN", deviceSN);
        values.put("StaticMac", staticMac);
        values.put("RetryAttempts", retryAttempts);
        // The boolean goes through the Boolean overload, which SQLite keeps as the integer 1 or 0.
        values.put("Success", success);
    }

    @Override
    protected void readValues(Cursor c) {
        deviceMac = c.getString(c.getColumnIndexOrThrow("DeviceMAC"));
        deviceSN = c.getString(c.getColumnIndexOrThrow("DeviceSN"));
        staticMac = c.getString(c.getColumnIndexOrThrow("StaticMac"));
        retryAttempts = c.getInt(c.getColumnIndexOrThrow("RetryAttempts"));
        // Only a stored 1 reads back as true; 0 or any other integer reads as false.
        success = c.getInt(c.getColumnIndexOrThrow("Success")) == 1;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public void setStaticMac(String staticMac) {
        this.staticMac = staticMac;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    /**
     * The count is kept as given, with no upper limit and no check for negatives.
     */
    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
