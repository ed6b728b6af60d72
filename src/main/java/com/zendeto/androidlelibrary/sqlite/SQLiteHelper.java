/*
 * Creates and hands out the library's single SQLite database. getDatabase builds the helper on its
 * first call and returns the writable connection, which SQLiteOpenHelper opens once and then
 * reuses. On a device with no database file, the first open runs onCreate, which makes all ten
 * tables from CREATE_TABLES. Both static methods take the class lock, so a close can never overlap
 * an open.
 */
package com.zendeto.androidlelibrary.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bugfender.sdk.MyBugfender;

/**
 * Opens the library's database and creates its tables. One connection is shared by all record
 * classes until onDestroy closes it.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "SQLiteHelper";
    /**
     * Changing this name starts a new, empty database and leaves the old file where it is.
     */
    private static final String DATABASE_NAME = "androidlelibrary.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs instead of onCreate.
     * onCreate runs only on devices that have no database file yet.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate runs these in array order. Every table keys its rows on an Id with AUTOINCREMENT,
     * so SQLite never reuses a deleted row's id. No statement has IF NOT EXISTS, so each can run
     * only once on a given database.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE CommandStatus ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, ActualMap TEXT, StaticMAC TEXT, "
                    + "DeviceSN TEXT, DefaultPassword INTEGER, PasswordGroup1 INTEGER, "
                    + "PasswordGroup2 INTEGER, PasswordGroup3 INTEGER, "
                    + "PasswordGroup4 INTEGER, PasswordGroup5 INTEGER, IBeaconFrame INTEGER, "
                    + "IBeaconUUID INTEGER, MajorMinor INTEGER, UidFrame INTEGER, "
                    + "UidNamespaceInstance INTEGER, UrlFrame INTEGER, ClockSet INTEGER, "
                    + "EddystoneURL INTEGER, DoubleDoorStatus INTEGER, "
                    + "DeepSleepStatus INTEGER, DeviceRestartStatus INTEGER, Rssi INTEGER)",
            "CREATE TABLE DeepSleepDevices ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceMAC TEXT, DeviceSN TEXT, "
                    + "StaticMac TEXT, Status INTEGER, Timestamp INTEGER, Rssi INTEGER, "
                    + "FWSuccess TEXT, FwVersion TEXT, Uploaded INTEGER)",
            "CREATE TABLE DeepSleepGBROne ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceMAC TEXT, DeviceSN TEXT, "
                    + "Status INTEGER)",
            "CREATE TABLE DeviceCommand ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceCommandId INTEGER, "
                    + "SmartDeviceTypeCommandId INTEGER, IsSuccess INTEGER, Result TEXT, "
                    + "ExecutedAt INTEGER, MacAddress TEXT, ModifiedByUserId INTEGER, "
                    + "Value TEXT)",
            "CREATE TABLE DeviceData ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, MacAddress TEXT, Data BLOB, "
                    + "DownloadStartTime TEXT, DownloadFinishTime TEXT, "
                    + "DownloadFailureReason TEXT, DownloadDataLength TEXT, "
                    + "DownloadRecordCount TEXT)",
            "CREATE TABLE LocalImage ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, MacAddress TEXT, Image BLOB, "
                    + "DownloadStartTime TEXT, DownloadFinishTime TEXT, "
                    + "DownloadFailureReason TEXT, DownloadDataLength TEXT, "
                    + "DownloadRecordCount TEXT)",
            "CREATE TABLE DataUploadDownloadLog ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, MacAddress TEXT, "
                    + "DataType INTEGER, DownloadStartTime TEXT, DownloadFinishTime TEXT, "
                    + "DownloadFailureReason TEXT, DownloadDataLength TEXT, "
                    + "DownloadRecordCount TEXT, UploadStartTime TEXT, "
                    + "UploadFinishTime TEXT, UploadFailureReason TEXT, "
                    + "UploadDataLength TEXT, UploadRecordCount TEXT)",
            "CREATE TABLE WhiteListDevice ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceId INTEGER, "
                    + "SerialNumber TEXT, IBeaconUuid TEXT, IBeaconMajor INTEGER, "
                    + "IBeaconMinor INTEGER, EddystoneUid TEXT, EddystoneNameSpace TEXT, "
                    + "EddystoneURL TEXT, MacAddress TEXT, StaticMac TEXT, "
                    + "DefaultPassword TEXT, PasswordGroup1 TEXT, PasswordGroup2 TEXT, "
                    + "PasswordGroup3 TEXT, PasswordGroup4 TEXT, PasswordGroup5 TEXT, "
                    + "DoubleDoorStatus INTEGER)",
            "CREATE TABLE DFUStatus ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceMAC TEXT, DeviceSN TEXT, "
                    + "StaticMac TEXT, RetryAttempts INTEGER, Success INTEGER)",
            "CREATE TABLE DeviceDataDownloadStatus ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceMAC TEXT, DeviceSN TEXT, "
                    + "RetryAttempts INTEGER, Downloaded INTEGER)",
    };

    /**
     * Null before first use and again after onDestroy; the class lock taken by getDatabase and
     * onDestroy guards it.
     */
    private static SQLiteHelper instance;

    /**
     * The helper lives in a static field, so it takes the application context; an activity passed
     * here would be kept alive.
     */
    private SQLiteHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The shared writable database, opened on first use.
     */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context);
        }
        // Opens the file on the calling thread, running onCreate the first time, and returns the
        // same open connection on later calls.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String createTable : CREATE_TABLES) {
            // SQLiteOpenHelper runs onCreate inside a transaction. If any statement throws, no
            // table is kept and the next open tries again.
            db.execSQL(createTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the two versions; the tables of an existing database stay as they were.
        MyBugfender.Log.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * Closes the shared connection; the next use opens it again.
     */
    public static synchronized void onDestroy() {
        if (instance != null) {
            // Closing also closes any database object handed out earlier, so callers must not keep
            // using one after onDestroy.
            instance.close();
            instance = null;
        }
    }
}
