package com.brivibex.elstat.utils;

import java.util.Locale;

/**
 * Hex strings to bytes and back.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /** "0AFF" gives {0x0A, 0xFF}; an odd trailing digit is dropped. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex, two digits a byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
