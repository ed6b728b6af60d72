/*
 * Maps one row of the CommandStatus table to a plain object and back, holding a device's identity
 * strings and one int per configuration step. putValues copies every field into ContentValues
 * under its column name, and readValues copies the same columns from a Cursor row, so both must
 * use identical column names for a record to survive a save and a load. The generic parameter
 * tells the base model which class getTableName and newRecord stand for. Setters keep any value as
 * given, and nothing checks the status codes.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Per-device results of the default serial number setup, queued for upload. Each status is 1 for
 * done, 2 for failed or skipped, 3 for not applicable and 0 for never run. The actual MAC is kept
 * in the column ActualMap.
 */
public class SqliteCommandStatus extends SqLiteModel<SqliteCommandStatus> {

    private static final String TAG = "SqliteCommandStatus";
    /** Name of the table. */
    public static final String TABLE = "CommandStatus";

    /**
     * Written to and read from the column ActualMap, not ActualMAC, so renaming either key without
     * the other breaks the round trip.
     */
    private String actualMAC;
    private String staticMAC;
    /**
     * Strings stay null until they are set or read, and putValues then stores null in the column.
     */
    private String deviceSN;
    /**
     * Each status int starts at 0, so a record saved before a step is set reports that step as
     * never run. For example, a new record with only setClockSet(1) saves 1 for ClockSet and 0 for
     * the other 17 int columns.
     */
    private int defaultPassword;
    /**
     * Groups 1 to 5 each have a column of their own, PasswordGroup1 to PasswordGroup5, kept apart
     * from DefaultPassword.
     */
    private int passwordGroup1;
    private int passwordGroup2;
    private int passwordGroup3;
    private int passwordGroup4;
    private int passwordGroup5;
    private int iBeaconFrame;
    private int iBeaconUUID;
    private int majorMinor;
    private int uidFrame;
    private int uidNamespaceInstance;
    private int urlFrame;
    private int clockSet;
    private int eddystoneURL;
    private int doubleDoorStatus;
    private int deepSleepStatus;
    private int deviceRestartStatus;
    /**
     * Kept as a plain int like the status fields, in column Rssi; negative values pass through
     * unchanged.
     */
    private int rssi;

    @Override
    protected String getTableName() {
        // Every column key used in putValues and readValues must belong to this table.
        return TABLE;
    }

    @Override
    protected SqliteCommandStatus newRecord() {
        // A fresh record has null strings and every int at 0.
        return new SqliteCommandStatus();
    }

    @Override
    protected void putValues(ContentValues values) {
        // All 21 columns are written on every call, including unset ones, so the values always
        // carry a full row, with unset fields as null or 0.
        values.put("ActualMap", actualMAC);
        values.put("StaticMAC", staticMAC);
        values.put("DeviceSN", deviceSN);
        // ContentValues.put autoboxes the ints to Integer; the keys follow the column names, which
        // can differ in case from the field names, as with IBeaconUUID.
        values.put("DefaultPassword", defaultPassword);
        values.put("PasswordGroup1", passwordGroup1);
        values.put("PasswordGroup2", passwordGroup2);
        values.put("PasswordGroup3", passwordGroup3);
        values.put("PasswordGroup4", passwordGroup4);
        values.put("PasswordGroup5", passwordGroup5);
        values.put("IBeaconFrame", iBeaconFrame);
        values.put("IBeaconUUID", iBeaconUUID);
        values.put("MajorMinor", majorMinor);
        values.put("UidFrame", uidFrame);
        values.put("UidNamespaceInstance", uidNamespaceInstance);
        values.put("UrlFrame", urlFrame);
        values.put("ClockSet", clockSet);
        values.put("EddystoneURL", eddystoneURL);
        values.put("DoubleDoorStatus", doubleDoorStatus);
        values.put("DeepSleepStatus", deepSleepStatus);
        values.put("DeviceRestartStatus", deviceRestartStatus);
        values.put("Rssi", rssi);
    }

    @Override
    protected void readValues(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor's projection must include all 21 columns, not only the ones a caller needs.
        actualMAC = c.getString(c.getColumnIndexOrThrow("ActualMap"));
        staticMAC = c.getString(c.getColumnIndexOrThrow("StaticMAC"));
        deviceSN = c.getString(c.getColumnIndexOrThrow("DeviceSN"));
        // Each status is read back with getInt, so the codes round-trip as the ints they were
        // stored as.
        defaultPassword = c.getInt(c.getColumnIndexOrThrow("DefaultPassword"));
        passwordGroup1 = c.getInt(c.getColumnIndexOrThrow("PasswordGroup1"));
        passwordGroup2 = c.getInt(c.getColumnIndexOrThrow("PasswordGroup2"));
        passwordGroup3 = c.getInt(c.getColumnIndexOrThrow("PasswordGroup3"));
        passwordGroup4 = c.getInt(c.getColumnIndexOrThrow("PasswordGroup4"));
        passwordGroup5 = c.getInt(c.getColumnIndexOrThrow("PasswordGroup5"));
        iBeaconFrame = c.getInt(c.getColumnIndexOrThrow("IBeaconFrame"));
        iBeaconUUID = c.getInt(c.getColumnIndexOrThrow("IBeaconUUID"));
        majorMinor = c.getInt(c.getColumnIndexOrThrow("MajorMinor"));
        uidFrame = c.getInt(c.getColumnIndexOrThrow("UidFrame"));
        uidNamespaceInstance = c.getInt(c.getColumnIndexOrThrow("UidNamespaceInstance"));
        urlFrame = c.getInt(c.getColumnIndexOrThrow("UrlFrame"));
        clockSet = c.getInt(c.getColumnIndexOrThrow("ClockSet"));
        eddystoneURL = c.getInt(c.getColumnIndexOrThrow("EddystoneURL"));
        doubleDoorStatus = c.getInt(c.getColumnIndexOrThrow("DoubleDoorStatus"));
        deepSleepStatus = c.getInt(c.getColumnIndexOrThrow("DeepSleepStatus"));
        deviceRestartStatus = c.getInt(c.getColumnIndexOrThrow("DeviceRestartStatus"));
        rssi = c.getInt(c.getColumnIndexOrThrow("Rssi"));
    }

    public String getActualMAC() {
        return actualMAC;
    }

    /**
     * Sets the value saved under ActualMap; no check is made on the format of the MAC string.
     */
    public void setActualMAC(String actualMAC) {
        this.actualMAC = actualMAC;
    }

    public String getStaticMAC() {
        return staticMAC;
    }

    public void setStaticMAC(String staticMAC) {
        this.staticMAC = staticMAC;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public int getDefaultPassword() {
        return defaultPassword;
    }

    /**
     * Any int is accepted; values outside the documented codes are saved as given.
     */
    public void setDefaultPassword(int defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public int getPasswordGroup1() {
        return passwordGroup1;
    }

    public void setPasswordGroup1(int passwordGroup1) {
        this.passwordGroup1 = passwordGroup1;
    }

    public int getPasswordGroup2() {
        return passwordGroup2;
    }

    public void setPasswordGroup2(int passwordGroup2) {
        this.passwordGroup2 = passwordGroup2;
    }

    public int getPasswordGroup3() {
        return passwordGroup3;
    }

    public void setPasswordGroup3(int passwordGroup3) {
        this.passwordGroup3 = passwordGroup3;
    }

    public int getPasswordGroup4() {
        return passwordGroup4;
    }

    public void setPasswordGroup4(int passwordGroup4) {
        this.passwordGroup4 = passwordGroup4;
    }

    public int getPasswordGroup5() {
        return passwordGroup5;
    }

    public void setPasswordGroup5(int passwordGroup5) {
        this.passwordGroup5 = passwordGroup5;
    }

    public int getiBeaconFrame() {
        return iBeaconFrame;
    }

    public void setiBeaconFrame(int iBeaconFrame) {
        this.iBeaconFrame = iBeaconFrame;
    }

    public int getiBeaconUUID() {
        return iBeaconUUID;
    }

    public void setiBeaconUUID(int iBeaconUUID) {
        this.iBeaconUUID = iBeaconUUID;
    }

    public int getMajorMinor() {
        return majorMinor;
    }

    public void setMajorMinor(int majorMinor) {
        this.majorMinor = majorMinor;
    }

    public int getUidFrame() {
        return uidFrame;
    }

    public void setUidFrame(int uidFrame) {
        this.uidFrame = uidFrame;
    }

    public int getUidNamespaceInstance() {
        return uidNamespaceInstance;
    }

    public void setUidNamespaceInstance(int uidNamespaceInstance) {
        this.uidNamespaceInstance = uidNamespaceInstance;
    }

    public int getUrlFrame() {
        return urlFrame;
    }

    public void setUrlFrame(int urlFrame) {
        this.urlFrame = urlFrame;
    }

    public int getClockSet() {
        return clockSet;
    }

    public void setClockSet(int clockSet) {
        this.clockSet = clockSet;
    }

    public int getEddystoneURL() {
        return eddystoneURL;
    }

    public void setEddystoneURL(int eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    public int getDoubleDoorStatus() {
        return doubleDoorStatus;
    }

    public void setDoubleDoorStatus(int doubleDoorStatus) {
        this.doubleDoorStatus = doubleDoorStatus;
    }

    public int getDeepSleepStatus() {
        return deepSleepStatus;
    }

    public void setDeepSleepStatus(int deepSleepStatus) {
        this.deepSleepStatus = deepSleepStatus;
    }

    public int getDeviceRestartStatus() {
        return deviceRestartStatus;
    }

    public void setDeviceRestartStatus(int deviceRestartStatus) {
        this.deviceRestartStatus = deviceRestartStatus;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // Lists id, which this class inherits rather than declares, then every field in
        // declaration order. Null strings appear as the text null, and the password-related fields
        // show only their status ints.
        return "SqliteCommandStatus{id=" + id + ", " +
                "actualMAC=" + actualMAC + ", " +
                "staticMAC=" + staticMAC + ", " +
                "deviceSN=" + deviceSN + ", " +
                "defaultPassword=" + defaultPassword + ", " +
                "passwordGroup1=" + passwordGroup1 + ", " +
                "passwordGroup2=" + passwordGroup2 + ", " +
                "passwordGroup3=" + passwordGroup3 + ", " +
                "passwordGroup4=" + passwordGroup4 + ", " +
                "passwordGroup5=" + passwordGroup5 + ", " +
                "iBeaconFrame=" + iBeaconFrame + ", " +
                "iBeaconUUID=" + iBeaconUUID + ", " +
                "majorMinor=" + majorMinor + ", " +
                "uidFrame=" + uidFrame + ", " +
                "uidNamespaceInstance=" + uidNamespaceInstance + ", " +
                "urlFrame=" + urlFrame + ", " +
                "clockSet=" + clockSet + ", " +
                "eddystoneURL=" + eddystoneURL + ", " +
                "doubleDoorStatus=" + doubleDoorStatus + ", " +
                "deepSleepStatus=" + deepSleepStatus + ", " +
                "deviceRestartStatus=" + deviceRestartStatus + ", " +
                "rssi=" + rssi + "}";
    }
}
