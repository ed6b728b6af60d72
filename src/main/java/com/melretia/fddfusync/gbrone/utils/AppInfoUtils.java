/*
 * Collects app and device details as strings for reporting. Each getter catches its own
 * exceptions, logs them and returns a fallback instead: "", 0, or a fixed address for the MAC.
 * getJsonString and toString call the getters one after another to build a JSON object or
 * newline-separated text. Every method is static synchronized, so calls from different threads run
 * one at a time on the class lock.
 */
package com.melretia.fddfusync.gbrone.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AppInfoUtils {

    private static String TAG = AppInfoUtils.class.getName();

    /**
     * Private so the class is used only through its static methods.
     */
    private AppInfoUtils() {
    }

    /**
     * Capitalize the First char of name
     */
    private synchronized static String capitalize(String name) {
        try {
            // Only the first character changes: "pixel 7" becomes "Pixel 7", "Nexus" comes back
            // unchanged, and null or empty input gives "".
            if (!TextUtils.isEmpty(name)) {
                char first = name.charAt(0);
                if (Character.isUpperCase(first)) {
                    return name;
                } else {
                    return Character.toUpperCase(first) + name.substring(1);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET APP VERSION
     */
    public synchronized static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET APP NAME
     */
    public synchronized static String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is stored as plain text, so nonLocalizedLabel is
            // used; if that is null too, toString throws and the catch returns "".
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET APP VERSION CODE
     */
    public synchronized static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return 0;
    }


    /**
     * GET ANDROID_ID
     */
    public synchronized static String getAndroidId(Context context) {
        try {
            // Concatenating with "" turns a null setting into the text "null" rather than
            // returning null.
            return "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET WIFI MAC ADDRESS
     */
    public synchronized static String getWifiMacAddress() {
        try {
            // NetworkInterface.getNetworkInterfaces can return null, and Collections.list then
            // throws, which ends in the catch and the fixed fallback address.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Only the interface named wlan0, in any letter case, is read; if none exists the
                // loop ends and the fixed address below is returned.
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder macAddressBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, and the last
                        // colon is removed below: bytes 0x0A and -1 give "0A:FF:", then "0A:FF".
                        // An empty address array leaves the builder empty, so "" is returned.
                        macAddressBuilder.append(String.format("%02X:", b));
                    }

                    if (macAddressBuilder.length() > 0) {
                        macAddressBuilder.deleteCharAt(macAddressBuilder.length() - 1);
                    }
                    return macAddressBuilder.toString();
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "02:00:00:00:00:00";
    }


    /**
     * GET OS NAME
     */
    public synchronized static String getOSName() {
        try {
            Field[] fields = Build.VERSION_CODES.class.getFields();
            // Uses the static field whose value is SDK_INT, as getFields() keeps no order. Returns
            // "" when no field has that value.
            for (Field field : fields) {
                // isStatic is checked first because getInt(null) works only on static fields; a
                // field that is not an int makes getInt throw, and the catch returns "".
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET OS API LEVEL
     */
    public synchronized static String getOSAPILevel() {
        return "" + Build.VERSION.SDK_INT;
    }

    /**
     * GET OS VERSION (6.0, 6, 7 ..)
     */
    public synchronized static String getOSVersion() {
        return "" + Build.VERSION.RELEASE;
    }


    /**
     * GET DEVICE MODEL
     */
    public synchronized static String getDeviceModel() {
        try {
            String model = Build.MODEL;
            if (!TextUtils.isEmpty(model)) {
                return capitalize(model);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }


    /**
     * GET DEVICE MANUFACTURER
     */
    public synchronized static String getDeviceManufacturer() {
        try {
            String manufacturer = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(manufacturer)) {
                return capitalize(manufacturer);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return "";
    }

    /**
     * GET JSON STRING
     */
    public synchronized static String getJsonString(Context context, String Latitude, String Longitude) {
        // Latitude and Longitude are added only when non-null, and the version code is stored as
        // text, so 12 becomes "12". The app name comes from the application_name resource, not
        // from getAppName. If a put throws, the keys added so far stay and that partial object is
        // still returned.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("AppName", context.getString(R.string.application_name));
            jsonObject.put("AppVersion", getAppVersion(context));
            jsonObject.put("AppVersionCode", getAppVersionCode(context) + "");

            if (Latitude != null) {
                jsonObject.put("Latitude", Latitude);
            }

            if (Longitude != null) {
                jsonObject.put("Longitude", Longitude);
            }

            jsonObject.put("AndroidId", getAndroidId(context));
            jsonObject.put("WifiMacAddress", getWifiMacAddress());

            jsonObject.put("OSName", getOSName());
            jsonObject.put("OSAPILevel", getOSAPILevel());
            jsonObject.put("OSVersion", getOSVersion());

            jsonObject.put("DeviceModel", getDeviceModel());
            jsonObject.put("DeviceManufacturer", getDeviceManufacturer());
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return jsonObject.toString();
    }

    /**
     * GET ALL
     */
    public synchronized static String toString(Context context) {
        String data = "";

        try {
            // The whole text is built before the single assignment, so a throw leaves data as ""
            // rather than half-built; each line is "Key : value" with no trailing newline and,
            // unlike getJsonString, no location.
            data = "AppName : " + context.getString(R.string.application_name) + "\n" +
                    "AppVersion : " + getAppVersion(context) + "\n" +
                    "AppVersionCode : " + getAppVersionCode(context) + "\n" +
                    "AndroidId : " + getAndroidId(context) + "\n" +
                    "WifiMacAddress : " + getWifiMacAddress() + "\n" +
                    "OSName : " + getOSName() + "\n" +
                    "OSAPILevel : " + getOSAPILevel() + "\n" +
                    "OSVersion : " + getOSVersion() + "\n" +
                    "DeviceModel : " + getDeviceModel() + "\n" +
                    "DeviceManufacturer : " + getDeviceManufacturer();
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return data;
    }
}
