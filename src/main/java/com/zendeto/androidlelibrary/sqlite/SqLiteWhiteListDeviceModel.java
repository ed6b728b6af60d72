/*
 * Keeps the server's details for each device in the WhiteListDevice table, one row per MacAddress.
 * putValues and readValues move the seventeen fields between the record and a row, and SqLiteModel
 * handles queries, ids and deletes. save is overridden so that a new record whose MacAddress
 * already has a row takes that row's id and updates it, instead of adding a second row. Most
 * fields have only setters: callers fill a record from the server's answer and save it, and the
 * only field getters are for the static address and the default password.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.util.List;

/**
 * Device details the server gave for a device: identity, beacon settings and passwords. There is
 * one row per MacAddress.
 */
public class SqLiteWhiteListDeviceModel extends SqLiteModel<SqLiteWhiteListDeviceModel> {

    private static final String TAG = "SqLiteWhiteListDeviceModel";
    /** Name of the table. */
    public static final String TABLE = "WhiteListDevice";

    private int smartDeviceId;
    private String serialNumber;
    /**
     * The beacon identifiers are stored as set: UUID, UID, namespace and URL as text, major and
     * minor as ints.
     */
    private String iBeaconUuid;
    private int iBeaconMajor;
    private int iBeaconMinor;
    private String eddystoneUid;
    private String eddystoneNameSpace;
    private String eddystoneURL;
    private String macAddress;
    private String staticMac;
    /**
     * Stored and read back as text exactly as set; this class applies no transform to it.
     */
    private String defaultPassword;
    /**
     * The five password groups map one-to-one to the columns PasswordGroup1 to PasswordGroup5 and
     * have setters only.
     */
    private String passwordGroup1;
    private String passwordGroup2;
    private String passwordGroup3;
    private String passwordGroup4;
    private String passwordGroup5;
    /**
     * An int column; a new record writes 0 unless setDoubleDoorStatus is called.
     */
    private int doubleDoorStatus;

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected SqLiteWhiteListDeviceModel newRecord() {
        return new SqLiteWhiteListDeviceModel();
    }

    @Override
    protected void putValues(ContentValues values) {
        // Every field is written, so saving a record built from scratch overwrites each column of
        // the existing row; any field left unset becomes null or 0.
        values.put("SmartDeviceId", smartDeviceId);
        values.put("SerialNumber", serialNumber);
        values.put("IBeaconUuid", iBeaconUuid);
        values.put("IBeaconMajor", iBeaconMajor);
        values.put("IBeaconMinor", iBeaconMinor);
        values.put("EddystoneUid", eddystoneUid);
        values.put("EddystoneNameSpace", eddystoneNameSpace);
        values.put("EddystoneURL", eddystoneURL);
        values.put("MacAddress", macAddress);
        values.put("StaticMac", staticMac);
        values.put("DefaultPassword", defaultPassword);
        values.put("PasswordGroup1", passwordGroup1);
        values.put("PasswordGroup2", passwordGroup2);
        values.put("PasswordGroup3", passwordGroup3);
        values.put("PasswordGroup4", passwordGroup4);
        values.put("PasswordGroup5", passwordGroup5);
        values.put("DoubleDoorStatus", doubleDoorStatus);
    }

    @Override
    protected void readValues(Cursor c) {
        // Throws IllegalArgumentException if any column is missing, so the table must have all
        // seventeen columns.
        smartDeviceId = c.getInt(c.getColumnIndexOrThrow("SmartDeviceId"));
        serialNumber = c.getString(c.getColumnIndexOrThrow("SerialNumber"));
        iBeaconUuid = c.getString(c.getColumnIndexOrThrow("IBeaconUuid"));
        iBeaconMajor = c.getInt(c.getColumnIndexOrThrow("IBeaconMajor"));
        iBeaconMinor = c.getInt(c.getColumnIndexOrThrow("IBeaconMinor"));
        eddystoneUid = c.getString(c.getColumnIndexOrThrow("EddystoneUid"));
        eddystoneNameSpace = c.getString(c.getColumnIndexOrThrow("EddystoneNameSpace"));
        eddystoneURL = c.getString(c.getColumnIndexOrThrow("EddystoneURL"));
        macAddress = c.getString(c.getColumnIndexOrThrow("MacAddress"));
        staticMac = c.getString(c.getColumnIndexOrThrow("StaticMac"));
        defaultPassword = c.getString(c.getColumnIndexOrThrow("DefaultPassword"));
        passwordGroup1 = c.getString(c.getColumnIndexOrThrow("PasswordGroup1"));
        passwordGroup2 = c.getString(c.getColumnIndexOrThrow("PasswordGroup2"));
        passwordGroup3 = c.getString(c.getColumnIndexOrThrow("PasswordGroup3"));
        passwordGroup4 = c.getString(c.getColumnIndexOrThrow("PasswordGroup4"));
        passwordGroup5 = c.getString(c.getColumnIndexOrThrow("PasswordGroup5"));
        doubleDoorStatus = c.getInt(c.getColumnIndexOrThrow("DoubleDoorStatus"));
    }

    /**
     * Saves the details, replacing the row already kept for this MacAddress.
     */
    @Override
    public void save(Context context) {
        // Only a record without an id looks up its address, because a loaded record already points
        // at its row. A null address is skipped because it cannot be matched with an equals
        // parameter.
        if (id == 0 && macAddress != null) {
            // The address is passed as a parameter, not built into the SQL text. load orders by
            // Id, so if duplicates exist the oldest row is chosen.
            List<SqLiteWhiteListDeviceModel> saved = load(context, "MacAddress = ?", new String[]{macAddress});
            if (!saved.isEmpty()) {
                // For example, saving a new record for an address already stored at id 7 sets id
                // to 7, so super.save updates row 7 rather than inserting.
                id = saved.get(0).getId();
            }
        }
        // With id still 0 this inserts a new row and stores its id. With a found id it updates
        // that row, and if that row no longer exists it inserts instead.
        super.save(context);
    }

    public void setSmartDeviceId(int smartDeviceId) {
        this.smartDeviceId = smartDeviceId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public void setIBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public void setIBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public void setEddystoneNameSpace(String eddystoneNameSpace) {
        this.eddystoneNameSpace = eddystoneNameSpace;
    }

    public void setEddystoneURL(String eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getStaticMac() {
        return staticMac;
    }

    public void setStaticMac(String staticMac) {
        this.staticMac = staticMac;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public void setPasswordGroup1(String passwordGroup1) {
        this.passwordGroup1 = passwordGroup1;
    }

    public void setPasswordGroup2(String passwordGroup2) {
        this.passwordGroup2 = passwordGroup2;
    }

    public void setPasswordGroup3(String passwordGroup3) {
        this.passwordGroup3 = passwordGroup3;
    }

    public void setPasswordGroup4(String passwordGroup4) {
        this.passwordGroup4 = passwordGroup4;
    }

    public void setPasswordGroup5(String passwordGroup5) {
        this.passwordGroup5 = passwordGroup5;
    }

    public void setDoubleDoorStatus(int doubleDoorStatus) {
        this.doubleDoorStatus = doubleDoorStatus;
    }
}
