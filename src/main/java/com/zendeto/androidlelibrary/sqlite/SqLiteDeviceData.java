/*
 * Maps one downloaded batch of device event data to and from a row of the DeviceData table, for
 * SqLiteModel's loader and saver. putValues writes the address, the raw bytes and the five
 * download fields under their column names, and readValues reads them back from the cursor's
 * current row. The row id is left to SqLiteModel. The payload is kept as a blob, so the bytes are
 * stored and returned without any encoding step.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Event data downloaded from a device, queued for upload, with its download times (epoch
 * milliseconds), failure reason, byte length and record count as text.
 */
public class SqLiteDeviceData extends SqLiteModel<SqLiteDeviceData> {

    private static final String TAG = "SqLiteDeviceData";
    /** Name of the table. */
    public static final String TABLE = "DeviceData";

    private String macAddress;
    /**
     * getData and setData hand over this same array without copying, so changing the array after
     * setData changes what the next save writes.
     */
    private byte[] data;
    private String downloadStartTime;
    private String downloadFinishTime;
    private String downloadFailureReason;
    /**
     * Length and count are text, so parse them before comparing or summing.
     */
    private String downloadDataLength;
    private String downloadRecordCount;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteDeviceData newRecord() {
        return new SqLiteDeviceData();
    }

    @Override
    protected void putValues(ContentValues values) {
        values.put("MacAddress", macAddress);
        // Put as a byte array, so the Data column gets a blob; a null array is stored as NULL.
        values.put("Data", data);
        values.put("DownloadStartTime", downloadStartTime);
        values.put("DownloadFinishTime", downloadFinishTime);
        values.put("DownloadFailureReason", downloadFailureReason);
        values.put("DownloadDataLength", downloadDataLength);
        values.put("DownloadRecordCount", downloadRecordCount);
    }

    @Override
    protected void readValues(Cursor c) {
        macAddress = c.getString(c.getColumnIndexOrThrow("MacAddress"));
        // getColumnIndexOrThrow throws IllegalArgumentException if the Data column is missing,
        // which fails the whole load.
        data = c.getBlob(c.getColumnIndexOrThrow("Data"));
        downloadStartTime = c.getString(c.getColumnIndexOrThrow("DownloadStartTime"));
        downloadFinishTime = c.getString(c.getColumnIndexOrThrow("DownloadFinishTime"));
        downloadFailureReason = c.getString(c.getColumnIndexOrThrow("DownloadFailureReason"));
        downloadDataLength = c.getString(c.getColumnIndexOrThrow("DownloadDataLength"));
        downloadRecordCount = c.getString(c.getColumnIndexOrThrow("DownloadRecordCount"));
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDownloadStartTime() {
        return downloadStartTime;
    }

    public void setDownloadStartTime(String downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    public String getDownloadFinishTime() {
        return downloadFinishTime;
    }

    public void setDownloadFinishTime(String downloadFinishTime) {
        this.downloadFinishTime = downloadFinishTime;
    }

    public String getDownloadFailureReason() {
        return downloadFailureReason;
    }

    public void setDownloadFailureReason(String downloadFailureReason) {
        this.downloadFailureReason = downloadFailureReason;
    }

    public String getDownloadDataLength() {
        return downloadDataLength;
    }

    public void setDownloadDataLength(String downloadDataLength) {
        this.downloadDataLength = downloadDataLength;
    }

    public String getDownloadRecordCount() {
        return downloadRecordCount;
    }

    public void setDownloadRecordCount(String downloadRecordCount) {
        this.downloadRecordCount = downloadRecordCount;
    }
}
