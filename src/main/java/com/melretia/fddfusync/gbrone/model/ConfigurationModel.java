/*
 * Holds configuration settings that Gson parses from JSON: a connection interval, a data-download
 * flag, an RSSI value and a DFU-enable flag, each read and written through a plain getter and
 * setter.
 */
package com.melretia.fddfusync.gbrone.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigurationModel {
    /**
     * The JSON key here is ConnectionTimeInterval, not the field name, so renaming the field keeps
     * parsing working but changing this key string does not.
     */
    @SerializedName("ConnectionTimeInterval")
    @Expose
    private int DeviceConnectionInterval;

    public boolean isDataDownload() {
        return DataDownload;
    }

    public void setDataDownload(boolean dataDownload) {
        DataDownload = dataDownload;
    }

    @SerializedName("DataDownload")
    @Expose
    private boolean DataDownload;
    @SerializedName("RSSI")
    @Expose
    private int Rssi;

    public int getDeviceConnectionInterval() {
        return DeviceConnectionInterval;
    }

    public void setDeviceConnectionInterval(int deviceConnectionInterval) {
        DeviceConnectionInterval = deviceConnectionInterval;
    }

    public int getRssi() {
        return Rssi;
    }

    public void setRssi(int rssi) {
        Rssi = rssi;
    }

    public boolean isDFUEnable() {
        return isDFUEnable;
    }

    public void setDFUEnable(boolean DFUEnable) {
        isDFUEnable = DFUEnable;
    }

    @SerializedName("DFUEnable")
    @Expose
    private boolean isDFUEnable;
}
