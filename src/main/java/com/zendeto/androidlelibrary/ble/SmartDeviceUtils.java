package com.zendeto.androidlelibrary.ble;

/**
 * Payloads that depend on the device.
 */
public final class SmartDeviceUtils {

    private SmartDeviceUtils() {
    }

    /**
     * The SET_REAL_TIME_CLOCK payload: the current UTC time in seconds since 1970 as 4 bytes, low
     * byte first. The GBR1 and FFMB controllers take the same layout, so the device does not
     * change it.
     */
    public static byte[] getCurrentTimeUtc(SmartDevice device) {
        long seconds = System.currentTimeMillis() / 1000L;
        return new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
    }
}
