/*
 * Records one device's download and upload run: its MAC, the serial derived from it, start and
 * finish times, failure reasons, data lengths and the downloaded record count, all exposed to Gson
 * under the listed keys. The serial has no setter; getDeviceSerial recomputes it from the MAC
 * through Utils.getMacToSerial and stores it, and setMacAddress calls that getter so the stored
 * serial follows each new MAC. toString lists every field on its own line for logging.
 */
package com.melretia.fddfusync.gbrone.sdk.model;

import com.bugfender.sdk.MyBugfender;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zendeto.androidlelibrary.config.Utils;

public class UploadStatusModel {

    private static final String TAG = UploadStatusModel.class.getSimpleName();

    /**
     * Written only by getDeviceSerial, so it stays null until the MAC is set or the getter runs,
     * and a parsed value is replaced on the next call.
     */
    @Expose
    @SerializedName("deviceSerial")
    private String deviceSerial;

    /**
     * Field and key both start with a capital M, unlike the other keys.
     */
    @Expose
    @SerializedName("MacAddress")
    private String MacAddress;


    /**
     * Download and upload each get a start and finish time, a failure reason and a data length;
     * only download also counts records.
     */
    @Expose
    @SerializedName("downloadStartTime")
    private long downloadStartTime;

    @Expose
    @SerializedName("downloadFinishTime")
    private long downloadFinishTime;

    @Expose
    @SerializedName("downloadFailureReason")
    private String downloadFailureReason;

    @Expose
    @SerializedName("downloadDataLength")
    private long downloadDataLength;

    @Expose
    @SerializedName("downloadRecordCount")
    private long downloadRecordCount;


    @Expose
    @SerializedName("uploadStartTime")
    private long uploadStartTime;

    @Expose
    @SerializedName("uploadFinishTime")
    private long uploadFinishTime;

    @Expose
    @SerializedName("uploadFailureReason")
    private String uploadFailureReason;

    @Expose
    @SerializedName("uploadDataLength")
    private long uploadDataLength;


    /**
     * Recomputes on every call instead of returning the stored value, so the result always matches
     * the current MacAddress.
     */
    public String getDeviceSerial() {
        deviceSerial = Utils.getMacToSerial(MacAddress);
        return deviceSerial;
    }


    public String getMacAddress() {
        return MacAddress;
    }

    /**
     * Calls getDeviceSerial only to refresh deviceSerial; its return value is dropped.
     */
    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
        getDeviceSerial();
    }

    public long getDownloadStartTime() {
        return downloadStartTime;
    }

    public void setDownloadStartTime(long downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    public long getDownloadFinishTime() {
        return downloadFinishTime;
    }

    public void setDownloadFinishTime(long downloadFinishTime) {
        this.downloadFinishTime = downloadFinishTime;
    }

    public String getDownloadFailureReason() {
        return downloadFailureReason;
    }

    public void setDownloadFailureReason(String downloadFailureReason) {
        this.downloadFailureReason = downloadFailureReason;
    }

    public long getDownloadDataLength() {
        return downloadDataLength;
    }

    public void setDownloadDataLength(long downloadDataLength) {
        this.downloadDataLength = downloadDataLength;
    }

    public long getDownloadRecordCount() {
        return downloadRecordCount;
    }

    public void setDownloadRecordCount(long downloadRecordCount) {
        this.downloadRecordCount = downloadRecordCount;
    }

    public long getUploadStartTime() {
        return uploadStartTime;
    }

    public void setUploadStartTime(long uploadStartTime) {
        this.uploadStartTime = uploadStartTime;
    }

    public long getUploadFinishTime() {
        return uploadFinishTime;
    }

    public void setUploadFinishTime(long uploadFinishTime) {
        this.uploadFinishTime = uploadFinishTime;
    }

    public String getUploadFailureReason() {
        return uploadFailureReason;
    }

    public void setUploadFailureReason(String uploadFailureReason) {
        this.uploadFailureReason = uploadFailureReason;
    }

    public long getUploadDataLength() {
        return uploadDataLength;
    }

    public void setUploadDataLength(long uploadDataLength) {
        this.uploadDataLength = uploadDataLength;
    }

    /**
     * Calls getDeviceSerial, so printing also refreshes the stored serial; if building the text
     * throws, the error is logged and an empty string is returned.
     */
    @Override
    public synchronized String toString() {
        String info = "";
        try {
            info = "DeviceSerial : " + getDeviceSerial() + "\n" +
                    "MacAddress : " + MacAddress + "\n" +
                    "downloadStartTime : " + downloadStartTime + "\n" +
                    "downloadFinishTime : " + downloadFinishTime + "\n" +
                    "downloadFailureReason : " + downloadFailureReason + "\n" +
                    "downloadDataLength : " + downloadDataLength + "\n" +
                    "downloadRecordCount : " + downloadRecordCount + "\n" +
                    "uploadStartTime : " + uploadStartTime + "\n" +
                    "uploadFinishTime : " + uploadFinishTime + "\n" +
                    "uploadFailureReason : " + uploadFailureReason + "\n" +
                    "uploadDataLength : " + uploadDataLength;
        } catch (Exception exc) {
            MyBugfender.Log.e(TAG, exc);
        }
        return info;
    }
}
