package com.brivibex.elstat.utils;

/**
 * Reads numbers out of controller bytes; 16-bit values are little-endian.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** The signed 16-bit value of low and high, e.g. 0x2C, 0x01 gives 300. */
    public static short getShort(byte low, byte high) {
        return (short) ((low & 0xFF) | (high << 8));
    }

    /** The signed little-endian 16-bit value at offset. */
    public static short getShort(byte[] data, int offset) {
        return getShort(data[offset], data[offset + 1]);
    }

    /** The byte at offset. */
    public static byte getByte(byte[] data, int offset) {
        return data[offset];
    }
}
