/*
 * Maps one transfer log record to and from a row of the DataUploadDownloadLog table, for the
 * generic loader and saver in SqLiteModel. putValues copies the twelve fields into ContentValues
 * under their column names, and readValues copies them back from the cursor's current row.
 * SqLiteModel sets the row id separately, so neither method touches it. Every field except
 * dataType is kept as text, so times, lengths and counts are written and read back exactly as the
 * caller formatted them, with no parsing. A caller fills the record through the setters and then
 * calls save, which adds a row for a new record and updates the row of a loaded one.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One log line per data transfer, queued for upload: data type 1 for events and 2 for images,
 * then the download and upload times (epoch milliseconds), failure reasons, byte lengths and
 * record counts as text.
 */
public class SqLiteDataUploadDownloadLog extends SqLiteModel<SqLiteDataUploadDownloadLog> {

    private static final String TAG = "SqLiteDataUploadDownloadLog";
    /** Name of the table. */
    public static final String TABLE = "DataUploadDownloadLog";

    private String macAddress;
    /**
     * Kept as an int, unlike the other fields, so the DataType column holds a number rather than
     * text.
     */
    private int dataType;
    /**
     * Unset strings stay null and are put as SQL NULL.
     */
    private String downloadStartTime;
    private String downloadFinishTime;
    private String downloadFailureReason;
    /**
     * Length and count are text, so parse them before comparing or summing; an empty or
     * non-numeric string is stored as given.
     */
    private String downloadDataLength;
    private String downloadRecordCount;
    /**
     * The upload fields mirror the download fields column for column, with Upload in place of
     * Download in each column name.
     */
    private String uploadStartTime;
    private String uploadFinishTime;
    private String uploadFailureReason;
    private String uploadDataLength;
    private String uploadRecordCount;

    @Override
    protected String getTableName() {
        // SqLiteModel's load, count, save and delete all act on this table.
        return TABLE;
    }

    @Override
    protected SqLiteDataUploadDownloadLog newRecord() {
        // load calls this once per cursor row to get a fresh record to fill, so it must return a
        // new instance rather than this.
        return new SqLiteDataUploadDownloadLog();
    }

    @Override
    protected void putValues(ContentValues values) {
        // Keys must match the table's column names exactly, and readValues reads the same names,
        // so renaming a column means changing both methods.
        values.put("MacAddress", macAddress);
        values.put("DataType", dataType);
        values.put("DownloadStartTime", downloadStartTime);
        values.put("DownloadFinishTime", downloadFinishTime);
        values.put("DownloadFailureReason", downloadFailureReason);
        values.put("DownloadDataLength", downloadDataLength);
        values.put("DownloadRecordCount", downloadRecordCount);
        values.put("UploadStartTime", uploadStartTime);
        values.put("UploadFinishTime", uploadFinishTime);
        values.put("UploadFailureReason", uploadFailureReason);
        values.put("UploadDataLength", uploadDataLength);
        values.put("UploadRecordCount", uploadRecordCount);
    }

    @Override
    protected void readValues(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
        // table without any of these columns fails the whole load instead of leaving a field
        // unset.
        macAddress = c.getString(c.getColumnIndexOrThrow("MacAddress"));
        dataType = c.getInt(c.getColumnIndexOrThrow("DataType"));
        downloadStartTime = c.getString(c.getColumnIndexOrThrow("DownloadStartTime"));
        downloadFinishTime = c.getString(c.getColumnIndexOrThrow("DownloadFinishTime"));
        downloadFailureReason = c.getString(c.getColumnIndexOrThrow("DownloadFailureReason"));
        downloadDataLength = c.getString(c.getColumnIndexOrThrow("DownloadDataLength"));
        downloadRecordCount = c.getString(c.getColumnIndexOrThrow("DownloadRecordCount"));
        uploadStartTime = c.getString(c.getColumnIndexOrThrow("UploadStartTime"));
        uploadFinishTime = c.getString(c.getColumnIndexOrThrow("UploadFinishTime"));
        uploadFailureReason = c.getString(c.getColumnIndexOrThrow("UploadFailureReason"));
        uploadDataLength = c.getString(c.getColumnIndexOrThrow("UploadDataLength"));
        uploadRecordCount = c.getString(c.getColumnIndexOrThrow("UploadRecordCount"));
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * There is no getter for dataType, so a loaded record carries the value only into its next
     * save.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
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

    public String getUploadStartTime() {
        return uploadStartTime;
    }

    public void setUploadStartTime(String uploadStartTime) {
        this.uploadStartTime = uploadStartTime;
    }

    public String getUploadFinishTime() {
        return uploadFinishTime;
    }

    public void setUploadFinishTime(String uploadFinishTime) {
        this.uploadFinishTime = uploadFinishTime;
    }

    public String getUploadFailureReason() {
        return uploadFailureReason;
    }

    public void setUploadFailureReason(String uploadFailureReason) {
        this.uploadFailureReason = uploadFailureReason;
    }

    public String getUploadDataLength() {
        return uploadDataLength;
    }

    public void setUploadDataLength(String uploadDataLength) {
        this.uploadDataLength = uploadDataLength;
    }

    public String getUploadRecordCount() {
        return uploadRecordCount;
    }

    public void setUploadRecordCount(String uploadRecordCount) {
        this.uploadRecordCount = uploadRecordCount;
    }
}
