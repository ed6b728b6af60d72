package com.zendeto.androidlelibrary.config;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.sqlite.SqLiteWhiteListDeviceModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for MAC addresses, hex text, the network and services.
 */
public final class Utils {

    private static final String TAG = "Utils";

    /**
     * Eddystone-URL scheme prefixes; the index is the scheme byte of the frame.
     */
    public static final String[] urlSchemePrefix = {"http://www.", "https://www.", "http://", "https://"};

    /**
     * Eddystone-URL expansion texts; the index is the code byte that stands for the text.
     */
    public static final String[] urlDomainCode = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * The device the DFU step is working on, kept for the home screen and for the data download
     * that follows a successful update.
     */
    public static SmartDevice smartDeviceForDashboardActivity;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final String SERIAL_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private Utils() {
    }

    /**
     * True when the phone has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The phone's Wi-Fi MAC as "AA:BB:CC:DD:EE:FF": the hardware address of wlan0, or what the
     * Wi-Fi service reports when there is no such interface.
     */
    public static String getWIFIMacAddress(Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null && address.length == 6) {
                    return getMacFormat(bytesToHex(address));
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress().toUpperCase(Locale.ENGLISH);
            }
        }
        return "";
    }

    /**
     * Hex text to bytes, two digits a byte. Colons are skipped, so a MAC may be given in either
     * form.
     */
    public static byte[] hexToBytes(String hex) {
        return hexStringToByteArray(hex.replace(":", ""));
    }

    /**
     * Hex text without separators to bytes, two digits a byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length() / 2;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Bytes to upper-case hex text without separators.
     */
    public static String bytesToHex(byte[] data) {
        char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            text[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * The value URL-encoded in UTF-8 for a query string; null gives "".
     */
    public static String getURLEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MyBugfender.Log.e(TAG, e);
            return value;
        }
    }

    /**
     * "AA:BB:CC:DD:EE:FF" to "AABBCCDDEEFF".
     */
    public static String getRemoveColonMacFormat(String mac) {
        return mac == null ? "" : mac.replace(":", "");
    }

    /**
     * "AABBCCDDEEFF" to "AA:BB:CC:DD:EE:FF".
     */
    public static String getMacFormat(String mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return builder.toString();
    }

    /**
     * The serial the server knows a device by when only its MAC is at hand: the MAC's hex
     * digits without colons, upper case.
     */
    public static String getMacToSerial(String mac) {
        return getRemoveColonMacFormat(mac).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Pads a device serial with leading zeros to 8 characters; longer serials stay as they are.
     */
    public static String addLeadingZeros(String serial) {
        if (serial == null) {
            serial = "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = serial.length(); i < 8; i++) {
            builder.append('0');
        }
        return builder.append(serial).toString();
    }

    /**
     * The current time in epoch seconds.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The number of 1 bits in the byte.
     */
    public static int countBits(byte value) {
        return Integer.bitCount(value & 0xFF);
    }

    /**
     * The date as "yyyy-MM-dd HH:mm:ss" in the phone's time zone.
     */
    public static String getDateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /**
     * True when a service of the given class runs in this app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service != null && className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True from Android 6.0 on, where location and Bluetooth permissions are asked at run time.
     */
    public static boolean isMarshmallowAndOnwardOS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Reads the whole stream as UTF-8 text. The caller closes the stream.
     */
    public static String readStringFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writes who uses the app into the log, so that later lines can be matched to the user.
     */
    public static void sendBugfenderInfo(int userId, String userName) {
        MyBugfender.Log.i(TAG, "UserId => " + userId + " UserName => " + userName);
    }

    /**
     * The device password the server gave for this MAC, kept with the device details; "" when
     * there is none.
     */
    public static String getBLEPassword(Context context, String mac) {
        List<SqLiteWhiteListDeviceModel> devices = new SqLiteWhiteListDeviceModel().load(context,
                "MacAddress = ?", new String[]{mac});
        if (devices.isEmpty() || devices.get(0).getDefaultPassword() == null) {
            return "";
        }
        return devices.get(0).getDefaultPassword();
    }

    /**
     * Shortens a decimal serial for an Eddystone URL: its value written with the 62 digits
     * 0-9, A-Z, a-z, so "12345678" becomes "pnfq" and any 8 digits fit in 5 characters. Text that
     * is not a decimal number is returned as it is.
     */
    public static String encodeSerial(String serial) {
        if (serial == null || !serial.matches("[0-9]{1,18}")) {
            return serial;
        }
        long value = Long.parseLong(serial);
        StringBuilder builder = new StringBuilder();
        do {
            builder.append(SERIAL_DIGITS.charAt((int) (value % 62)));
            value /= 62;
        } while (value > 0);
        return builder.reverse().toString();
    }
}
