/*
 * Holds one device's default settings as read from JSON by Gson: a success flag and status code,
 * the device type id and serial, its actual and static MAC, iBeacon and Eddystone identifiers, a
 * double-door flag, and a default password with five password groups. Every field is marked
 * @Expose, so Gson keeps it even when set to skip unexposed fields, and its @SerializedName gives
 * the JSON key exactly as spelled. The getters and setters only read and write the fields, with no
 * checks or conversion.
 */
package com.melretia.fddfusync.gbrone.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A key missing from the JSON leaves its field at the Java default: false, 0 or null.
 */
public class DefaultSerialModel {

    /**
     * success and statusCode sit in the same flat object as the device fields, not in a nested
     * wrapper.
     */
    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("statusCode")
    private int statusCode;

    @Expose
    @SerializedName("smartDeviceTypeId")
    private int smartDeviceTypeId;

    @Expose
    @SerializedName("smartDeviceSN")
    private String smartDeviceSN;

    /**
     * Both MACs are stored as given; nothing here links, checks or formats them.
     */
    @Expose
    @SerializedName("actualMAC")
    private String actualMAC;

    @Expose
    @SerializedName("staticMAC")
    private String staticMAC;

    @Expose
    @SerializedName("iBeaconUUID")
    private String iBeaconUUID;

    /**
     * Major and minor are ints and read 0 when absent, which cannot be told apart from a real 0.
     */
    @Expose
    @SerializedName("iBeaconMajor")
    private int iBeaconMajor;

    @Expose
    @SerializedName("iBeaconMinor")
    private int iBeaconMinor;

    @Expose
    @SerializedName("eddystoneUIDInstance")
    private String eddystoneUIDInstance;

    @Expose
    @SerializedName("eddystoneUIDNamespace")
    private String eddystoneUIDNamespace;

    @Expose
    @SerializedName("eddystoneURL")
    private String eddystoneURL;

    /**
     * Gson maps by field, so the key keeps its is prefix while the accessors are
     * isDoubleDoorSupported and setDoubleDoorSupported.
     */
    @Expose
    @SerializedName("isDoubleDoorSupported")
    private boolean isDoubleDoorSupported;

    /**
     * The six password fields are separate strings; none is required, and a missing one is null.
     */
    @Expose
    @SerializedName("defaultPassword")
    private String defaultPassword;

    @Expose
    @SerializedName("passwordGroup1")
    private String passwordGroup1;

    @Expose
    @SerializedName("passwordGroup2")
    private String passwordGroup2;

    @Expose
    @SerializedName("passwordGroup3")
    private String passwordGroup3;

    @Expose
    @SerializedName("passwordGroup4")
    private String passwordGroup4;

    @Expose
    @SerializedName("passwordGroup5")
    private String passwordGroup5;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getSmartDeviceTypeId() {
        return smartDeviceTypeId;
    }

    public void setSmartDeviceTypeId(int smartDeviceTypeId) {
        this.smartDeviceTypeId = smartDeviceTypeId;
    }

    public String getSmartDeviceSN() {
        return smartDeviceSN;
    }

    public void setSmartDeviceSN(String smartDeviceSN) {
        this.smartDeviceSN = smartDeviceSN;
    }

    public String getActualMAC() {
        return actualMAC;
    }

    public void setActualMAC(String actualMAC) {
        this.actualMAC = actualMAC;
    }

    public String getStaticMAC() {
        return staticMAC;
    }

    public void setStaticMAC(String staticMAC) {
        this.staticMAC = staticMAC;
    }

    public String getIBeaconUUID() {
        return iBeaconUUID;
    }

    public void setIBeaconUUID(String iBeaconUUID) {
        this.iBeaconUUID = iBeaconUUID;
    }

    public int getIBeaconMajor() {
        return iBeaconMajor;
    }

    public void setIBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public int getIBeaconMinor() {
        return iBeaconMinor;
    }

    public void setIBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getEddystoneUIDInstance() {
        return eddystoneUIDInstance;
    }

    public void setEddystoneUIDInstance(String eddystoneUIDInstance) {
        this.eddystoneUIDInstance = eddystoneUIDInstance;
    }

    public String getEddystoneUIDNamespace() {
        return eddystoneUIDNamespace;
    }

    public void setEddystoneUIDNamespace(String eddystoneUIDNamespace) {
        this.eddystoneUIDNamespace = eddystoneUIDNamespace;
    }

    public String getEddystoneURL() {
        return eddystoneURL;
    }

    public void setEddystoneURL(String eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public String getPasswordGroup1() {
        return passwordGroup1;
    }

    public void setPasswordGroup1(String passwordGroup1) {
        this.passwordGroup1 = passwordGroup1;
    }

    public String getPasswordGroup2() {
        return passwordGroup2;
    }

    public void setPasswordGroup2(String passwordGroup2) {
        this.passwordGroup2 = passwordGroup2;
    }

    public String getPasswordGroup3() {
        return passwordGroup3;
    }

    public void setPasswordGroup3(String passwordGroup3) {
        this.passwordGroup3 = passwordGroup3;
    }

    public String getPasswordGroup4() {
        return passwordGroup4;
    }

    public void setPasswordGroup4(String passwordGroup4) {
        this.passwordGroup4 = passwordGroup4;
    }

    public String getPasswordGroup5() {
        return passwordGroup5;
    }

    public void setPasswordGroup5(String passwordGroup5) {
        this.passwordGroup5 = passwordGroup5;
    }

    /**
     * Reads false both when the key is false and when it is absent.
     */
    public boolean isDoubleDoorSupported() {
        return isDoubleDoorSupported;
    }

    public void setDoubleDoorSupported(boolean doubleDoorSupported) {
        isDoubleDoorSupported = doubleDoorSupported;
    }
}
