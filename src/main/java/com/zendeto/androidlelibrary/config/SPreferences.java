package com.zendeto.androidlelibrary.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored settings, in one SharedPreferences file. Each getter reads the key its
 * setter writes. Settings that nothing in the app writes keep fixed values under which the app's
 * own flow runs.
 */
public final class SPreferences {

    private static final String TAG = "SPreferences";
    /** Name of the SharedPreferences file. */
    public static final String PREFERENCES_NAME = "androidlelibrary";

    private static final String KEY_USERNAME = "UserName";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_BDTOKEN = "BdToken";
    private static final String KEY_ISLOGOUT = "IsLogout";
    private static final String KEY_ISUNAUTHORIZEDLOGINREQUIRED = "IsUnauthorizedLoginRequired";
    private static final String KEY_ISSESSIONEXPIRED = "IsSessionExpired";
    private static final String KEY_INSTALLFIRSTTIME = "InstallFirstTime";
    private static final String KEY_LOCALLOGENABLE = "LocalLogEnable";
    private static final String KEY_SERVERNAME = "ServerName";
    private static final String KEY_SERVERURL = "ServerURL";
    private static final String KEY_SERVERSTAGE0 = "ServerStage0";
    private static final String KEY_PREFIX_INDEX = "Prefix_Index";
    private static final String KEY_SESSIONDEVICECOUNTER = "SessionDeviceCounter";
    private static final String KEY_DEVICECOUNTER = "DeviceCounter";
    private static final String KEY_DEFAULTSERIALTIMESTAMP = "DefaultSerialTimeStamp";
    private static final String KEY_CONFIGRSSI = "ConfigRSSI";
    private static final String KEY_DATADOWNLOADPERMISSIONORNOT = "DataDownloadPermissionOrNot";
    private static final String KEY_DFUENABLE = "DFUEnable";
    private static final String KEY_DEVICECONNECTIONTIMEOUT = "DeviceConnectionTimeout";
    private static final String KEY_GBR1FILEPATH = "GBR1FilePath";
    private static final String KEY_GBR1FWVERSION = "GBR1FWVersion";
    private static final String KEY_FFMBFILEPATH = "FFMBFilePath";
    private static final String KEY_FFMBFWVERSION = "FFMBFWVersion";
    private static final String KEY_SERVERCONNECTIONTIMEOUT = "ServerConnectionTimeout";
    private static final String KEY_GATTERRORCOUNT = "GattErrorCount";
    private static final String KEY_USERID = "UserId";
    private static final String KEY_BLEDISABLEINCASEFAIL = "BLEDisableInCaseFail";
    private static final String KEY_FAULTYGBR1 = "FaultyGBR1";
    private static final String KEY_FAULTYFFMB = "FaultyFFMB";

    private SPreferences() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The user name of the last login.
     */
    public static String getUserName(Context context) {
        return get(context).getString(KEY_USERNAME, "");
    }

    /**
     * Stores the value getUserName reads.
     */
    public static void setUserName(Context context, String value) {
        get(context).edit().putString(KEY_USERNAME, value).apply();
    }

    /**
     * The password of the last login.
     */
    public static String getPassword(Context context) {
        return get(context).getString(KEY_PASSWORD, "");
    }

    /**
     * Stores the value getPassword reads.
     */
    public static void setPassword(Context context, String value) {
        get(context).edit().putString(KEY_PASSWORD, value).apply();
    }

    /**
     * The session token the login server gave.
     */
    public static String getBdToken(Context context) {
        return get(context).getString(KEY_BDTOKEN, "");
    }

    /**
     * Stores the value getBdToken reads.
     */
    public static void setBdToken(Context context, String value) {
        get(context).edit().putString(KEY_BDTOKEN, value).apply();
    }

    /**
     * Whether the user logged out.
     */
    public static boolean getIsLogout(Context context) {
        return get(context).getBoolean(KEY_ISLOGOUT, false);
    }

    /**
     * Stores the value getIsLogout reads.
     */
    public static void setIsLogout(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_ISLOGOUT, value).apply();
    }

    /**
     * Whether the next start must log in again because the server refused the session.
     */
    public static boolean getIsUnauthorizedLoginRequired(Context context) {
        return get(context).getBoolean(KEY_ISUNAUTHORIZEDLOGINREQUIRED, false);
    }

    /**
     * Stores the value getIsUnauthorizedLoginRequired reads.
     */
    public static void setIsUnauthorizedLoginRequired(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_ISUNAUTHORIZEDLOGINREQUIRED, value).apply();
    }

    /**
     * Stores: whether the session ended.
     */
    public static void setIsSessionExpired(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_ISSESSIONEXPIRED, value).apply();
    }

    /**
     * Whether this install has not logged in yet; the first start sets it and a login clears it.
     */
    public static boolean isInstalledFirstTime(Context context) {
        return get(context).getBoolean(KEY_INSTALLFIRSTTIME, false);
    }

    /**
     * Stores the value isInstalledFirstTime reads.
     */
    public static void setInstallFirstTime(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_INSTALLFIRSTTIME, value).apply();
    }

    /**
     * Whether local logs are on.
     */
    public static boolean isLocalLogsEnable(Context context) {
        return get(context).getBoolean(KEY_LOCALLOGENABLE, false);
    }

    /**
     * Stores the value isLocalLogsEnable reads.
     */
    public static void setLocalLogEnable(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_LOCALLOGENABLE, value).apply();
    }

    /**
     * The name of the login server; empty when nobody is logged in.
     */
    public static String getServerName(Context context) {
        return get(context).getString(KEY_SERVERNAME, "");
    }

    /**
     * Stores the value getServerName reads.
     */
    public static void setServerName(Context context, String value) {
        get(context).edit().putString(KEY_SERVERNAME, value).apply();
    }

    /**
     * The base URL of the login server, ending in "/".
     */
    public static String getServerURL(Context context) {
        return get(context).getString(KEY_SERVERURL, "");
    }

    /**
     * Stores the value getServerURL reads.
     */
    public static void setServerURL(Context context, String value) {
        get(context).edit().putString(KEY_SERVERURL, value).apply();
    }

    /**
     * The Smart server stage: 1 production (the default), 2 QA, 3 the alternate server.
     */
    public static int getServerStage0(Context context) {
        return get(context).getInt(KEY_SERVERSTAGE0, 1);
    }

    /**
     * Stores the value getServerStage0 reads.
     */
    public static void setServerStage0(Context context, int value) {
        get(context).edit().putInt(KEY_SERVERSTAGE0, value).apply();
    }

    /**
     * The id of the login server.
     */
    public static int getPrefix_Index(Context context) {
        return get(context).getInt(KEY_PREFIX_INDEX, 0);
    }

    /**
     * Stores the value getPrefix_Index reads.
     */
    public static void setPrefix_Index(Context context, int value) {
        get(context).edit().putInt(KEY_PREFIX_INDEX, value).apply();
    }

    /**
     * Devices processed since the app started.
     */
    public static int getSessionDeviceCounter(Context context) {
        return get(context).getInt(KEY_SESSIONDEVICECOUNTER, 0);
    }

    /**
     * Stores the value getSessionDeviceCounter reads.
     */
    public static void setSessionDeviceCounter(Context context, int value) {
        get(context).edit().putInt(KEY_SESSIONDEVICECOUNTER, value).apply();
    }

    /**
     * Devices processed in all.
     */
    public static int getDeviceCounter(Context context) {
        return get(context).getInt(KEY_DEVICECOUNTER, 0);
    }

    /**
     * Stores the value getDeviceCounter reads.
     */
    public static void setDeviceCounter(Context context, int value) {
        get(context).edit().putInt(KEY_DEVICECOUNTER, value).apply();
    }

    /**
     * When the last device job started, in epoch milliseconds.
     */
    public static long getDefaultSerialTimeStamp(Context context) {
        return get(context).getLong(KEY_DEFAULTSERIALTIMESTAMP, 0L);
    }

    /**
     * Stores the value getDefaultSerialTimeStamp reads.
     */
    public static void setDefaultSerialTimeStamp(Context context, long value) {
        get(context).edit().putLong(KEY_DEFAULTSERIALTIMESTAMP, value).apply();
    }

    /**
     * The RSSI a device must reach to be processed.
     */
    public static int getConfigRSSI(Context context) {
        return get(context).getInt(KEY_CONFIGRSSI, 0);
    }

    /**
     * Stores the value getConfigRSSI reads.
     */
    public static void setConfigRSSI(Context context, int value) {
        get(context).edit().putInt(KEY_CONFIGRSSI, value).apply();
    }

    /**
     * Whether event data may be downloaded.
     */
    public static boolean getDataDownloadPermissionOrNot(Context context) {
        return get(context).getBoolean(KEY_DATADOWNLOADPERMISSIONORNOT, false);
    }

    /**
     * Stores the value getDataDownloadPermissionOrNot reads.
     */
    public static void setDataDownloadPermissionOrNot(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_DATADOWNLOADPERMISSIONORNOT, value).apply();
    }

    /**
     * Whether firmware upgrades are on.
     */
    public static boolean isDFUEnable(Context context) {
        return get(context).getBoolean(KEY_DFUENABLE, false);
    }

    /**
     * Stores the value isDFUEnable reads.
     */
    public static void setDFUEnable(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_DFUENABLE, value).apply();
    }

    /**
     * How long a device connection may take, in seconds; 30 until set.
     */
    public static int getDeviceConnectionTimeout(Context context) {
        return get(context).getInt(KEY_DEVICECONNECTIONTIMEOUT, 30);
    }

    /**
     * Stores the value getDeviceConnectionTimeout reads.
     */
    public static void setDeviceConnectionTimeout(Context context, int value) {
        get(context).edit().putInt(KEY_DEVICECONNECTIONTIMEOUT, value).apply();
    }

    /**
     * The local path of the GBR1 firmware file.
     */
    public static String getGBR1FilePath(Context context) {
        return get(context).getString(KEY_GBR1FILEPATH, "");
    }

    /**
     * Stores the value getGBR1FilePath reads.
     */
    public static void setGBR1FilePath(Context context, String value) {
        get(context).edit().putString(KEY_GBR1FILEPATH, value).apply();
    }

    /**
     * The GBR1 firmware version, a number as text; "0" until set.
     */
    public static String getGBR1FWVersion(Context context) {
        return get(context).getString(KEY_GBR1FWVERSION, "0");
    }

    /**
     * Stores the value getGBR1FWVersion reads.
     */
    public static void setGBR1FWVersion(Context context, String value) {
        get(context).edit().putString(KEY_GBR1FWVERSION, value).apply();
    }

    /**
     * The local path of the FFMB firmware file.
     */
    public static String getFFMBFilePath(Context context) {
        return get(context).getString(KEY_FFMBFILEPATH, "");
    }

    /**
     * Stores the value getFFMBFilePath reads.
     */
    public static void setFFMBFilePath(Context context, String value) {
        get(context).edit().putString(KEY_FFMBFILEPATH, value).apply();
    }

    /**
     * The FFMB firmware version, a number as text; "0" until set.
     */
    public static String getFFMBFWVersion(Context context) {
        return get(context).getString(KEY_FFMBFWVERSION, "0");
    }

    /**
     * Stores the value getFFMBFWVersion reads.
     */
    public static void setFFMBFWVersion(Context context, String value) {
        get(context).edit().putString(KEY_FFMBFWVERSION, value).apply();
    }

    /**
     * How long a Smart server request may take, in seconds; 60. Nothing in the app writes it.
     */
    public static int getServerConnectionTimeout(Context context) {
        return get(context).getInt(KEY_SERVERCONNECTIONTIMEOUT, 60);
    }

    /**
     * GATT errors in a row; the Bluetooth layer counts them and clears the count on a good connection.
     */
    public static int getGattErrorCount(Context context) {
        return get(context).getInt(KEY_GATTERRORCOUNT, 0);
    }

    /**
     * Stores the value getGattErrorCount reads.
     */
    public static void setGattErrorCount(Context context, int value) {
        get(context).edit().putInt(KEY_GATTERRORCOUNT, value).apply();
    }

    /**
     * The server's id for the user; 0, as nothing stores one. Nothing in the app writes it.
     */
    public static int getUserId(Context context) {
        return get(context).getInt(KEY_USERID, 0);
    }

    /**
     * Whether Bluetooth is to be switched off after a failure; false. Nothing in the app writes it.
     */
    public static boolean getBLEDisableInCaseFail(Context context) {
        return get(context).getBoolean(KEY_BLEDISABLEINCASEFAIL, false);
    }

    /**
     * Whether GBR1 devices are processed; true until the home screen's device choice sets it.
     */
    public static boolean isFaultyGBR1(Context context) {
        return get(context).getBoolean(KEY_FAULTYGBR1, true);
    }

    /**
     * Stores the value isFaultyGBR1 reads.
     */
    public static void setFaultyGBR1(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_FAULTYGBR1, value).apply();
    }

    /**
     * Whether FFMB devices are processed; true until the home screen's device choice sets it.
     */
    public static boolean isFaultyFFMB(Context context) {
        return get(context).getBoolean(KEY_FAULTYFFMB, true);
    }

    /**
     * Stores the value isFaultyFFMB reads.
     */
    public static void setFaultyFFMB(Context context, boolean value) {
        get(context).edit().putBoolean(KEY_FAULTYFFMB, value).apply();
    }
}
