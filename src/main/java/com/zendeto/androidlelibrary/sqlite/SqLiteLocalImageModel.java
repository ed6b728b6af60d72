/*
 * Maps one image downloaded from a device to and from a row of the LocalImage table, for
 * SqLiteModel's loader and saver. The image bytes go in the Image blob column and the download
 * details are stored as text. The class has getters but no setters, so callers get records only
 * through load or list and can then save them back unchanged or delete them.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Images taken from a device, queued for upload, with the same download details as
 * SqLiteDeviceData.
 */
public class SqLiteLocalImageModel extends SqLiteModel<SqLiteLocalImageModel> {

    private static final String TAG = "SqLiteLocalImageModel";
    /** Name of the table. */
    public static final String TABLE = "LocalImage";

    private String macAddress;
    /**
     * getImage returns this same array, not a copy, so changing it changes what a later save
     * writes.
     */
    private byte[] image;
    private String downloadStartTime;
    private String downloadFinishTime;
    private String downloadFailureReason;
    private String downloadDataLength;
    private String downloadRecordCount;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteLocalImageModel newRecord() {
        // load calls this once per row to get a fresh record to fill.
        return new SqLiteLocalImageModel();
    }

    @Override
    protected void putValues(ContentValues values) {
        values.put("MacAddress", macAddress);
        // Put as a byte array, so the column gets a blob; a null image is stored as NULL.
        values.put("Image", image);
        values.put("DownloadStartTime", downloadStartTime);
        values.put("DownloadFinishTime", downloadFinishTime);
        values.put("DownloadFailureReason", downloadFailureReason);
        values.put("DownloadDataLength", downloadDataLength);
        values.put("DownloadRecordCount", downloadRecordCount);
    }

    @Override
    protected void readValues(Cursor c) {
        macAddress = c.getString(c.getColumnIndexOrThrow("MacAddress"));
        image = c.getBlob(c.getColumnIndexOrThrow("Image"));
        downloadStartTime = c.getString(c.getColumnIndexOrThrow("DownloadStartTime"));
        downloadFinishTime = c.getString(c.getColumnIndexOrThrow("DownloadFinishTime"));
        downloadFailureReason = c.getString(c.getColumnIndexOrThrow("DownloadFailureReason"));
        downloadDataLength = c.getString(c.getColumnIndexOrThrow("DownloadDataLength"));
        downloadRecordCount = c.getString(c.getColumnIndexOrThrow("DownloadRecordCount"));
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte[] getImage() {
        return image;
    }

    public String getDownloadStartTime() {
        return downloadStartTime;
    }

    public String getDownloadFinishTime() {
        return downloadFinishTime;
    }

    public String getDownloadFailureReason() {
        return downloadFailureReason;
    }

    public String getDownloadDataLength() {
        return downloadDataLength;
    }

    public String getDownloadRecordCount() {
        return downloadRecordCount;
    }
}
