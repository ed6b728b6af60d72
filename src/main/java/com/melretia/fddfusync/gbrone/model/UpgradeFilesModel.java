/*
 * Describes firmware upgrade files as Gson parses them from JSON: for each of four targets (4G,
 * 3G, GBR1 and FFM-B) a file path string and a float version, plus one FileID. Fields and their
 * getter and setter pairs are scattered rather than grouped, but each pair touches only its own
 * field.
 */
package com.melretia.fddfusync.gbrone.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpgradeFilesModel {
    /**
     * JSON keys such as 4GFilePath and FFM-BFilePath start with a digit or contain a hyphen, which
     * Java identifiers cannot, so the SerializedName key is the only link between the JSON and
     * each field.
     */
    @SerializedName("4GFilePath")
    @Expose
    private String FourGFilePath;
    /**
     * Versions arrive as JSON numbers stored in a float: 2.5 becomes 2.5f, and a key absent from
     * the response leaves the default 0.0f.
     */
    @SerializedName("3GFWVersion")
    @Expose
    private float ThreeGFWVersion;
    @SerializedName("GBR1FilePath")
    @Expose
    private String GBR1FilePath;
    @SerializedName("GBR1FWVersion")
    @Expose
    private float GBR1FWVersion;

    public String getFFMBFilePath() {
        return FFMBFilePath;
    }

    public void setFFMBFilePath(String FFMBFilePath) {
        this.FFMBFilePath = FFMBFilePath;
    }

    public float getFFMBFWVersion() {
        return FFMBFWVersion;
    }

    public void setFFMBFWVersion(float FFMBFWVersion) {
        this.FFMBFWVersion = FFMBFWVersion;
    }

    @SerializedName("FFM-BFilePath")
    @Expose
    private String FFMBFilePath;
    @SerializedName("FFM-BFWVersion")
    @Expose
    private float FFMBFWVersion;

    public String getThreeGFilePath() {
        return ThreeGFilePath;
    }

    public void setThreeGFilePath(String threeGFilePath) {
        ThreeGFilePath = threeGFilePath;
    }

    public float getThreeGFWVersion() {
        return ThreeGFWVersion;
    }

    public void setThreeGFWVersion(float threeGFWVersion) {
        ThreeGFWVersion = threeGFWVersion;
    }

    @SerializedName("3GFilePath")
    @Expose
    private String ThreeGFilePath;

    public String getFourGFilePath() {
        return FourGFilePath;
    }

    public void setFourGFilePath(String fourGFilePath) {
        FourGFilePath = fourGFilePath;
    }

    public float getFourGFWVersion() {
        return FourGFWVersion;
    }

    public void setFourGFWVersion(float fourGFWVersion) {
        FourGFWVersion = fourGFWVersion;
    }

    @SerializedName("4GFWVersion")
    @Expose
    private float FourGFWVersion;
    @SerializedName("FileID")
    @Expose
    private String FileID;

    public String getFileID() {
        return FileID;
    }

    public void setFileID(String fileID) {
        FileID = fileID;
    }

    public String getGBR1FilePath() {
        return GBR1FilePath;
    }

    public void setGBR1FilePath(String GBR1FilePath) {
        this.GBR1FilePath = GBR1FilePath;
    }

    public float getGBR1FWVersion() {
        return GBR1FWVersion;
    }

    public void setGBR1FWVersion(float GBR1FWVersion) {
        this.GBR1FWVersion = GBR1FWVersion;
    }
}
