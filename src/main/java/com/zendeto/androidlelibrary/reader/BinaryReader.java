package com.zendeto.androidlelibrary.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the little-endian fields of a device record: the low byte of every number comes first.
 * The static write methods put numbers and strings into an outgoing buffer in the same order.
 */
public class BinaryReader extends ByteArrayInputStream {

    /**
     * Reads from the start of the given bytes.
     */
    public BinaryReader(byte[] data) {
        super(data);
    }

    /**
     * Reads an unsigned 16-bit number.
     */
    public int readWord() {
        int low = read();
        int high = read();
        return low | (high << 8);
    }

    /**
     * Reads a signed 16-bit number: 0x70 0xFE gives -400.
     */
    public short readTwoByteShort() {
        return (short) readWord();
    }

    /**
     * Reads an unsigned 32-bit number.
     */
    public long readUInt() {
        long low = readWord();
        long high = readWord();
        return low | (high << 16);
    }

    /**
     * Reads a 64-bit number.
     */
    public long readLong() {
        long low = readUInt();
        long high = readUInt();
        return low | (high << 32);
    }

    /**
     * Reads the next length bytes as text.
     *
     * @throws IOException when fewer bytes remain
     */
    public String readString(int length) throws IOException {
        if (available() < length) {
            throw new EOFException("only " + available() + " of " + length + " bytes left");
        }
        byte[] text = new byte[length];
        read(text, 0, length);
        return new String(text, StandardCharsets.UTF_8);
    }

    /**
     * Tells whether bit number bit (0 is the lowest) of the byte is 1.
     */
    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Tells whether bit number bit (0 is the lowest) of an error word is 1.
     */
    public static boolean errorInfoBitSet(int value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * Writes the low 16 bits of value, low byte first.
     */
    public static void writeUInt16(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xFF);
        stream.write((value >> 8) & 0xFF);
    }

    /**
     * Writes the low 32 bits of value, low byte first.
     */
    public static void writeUInt32(ByteArrayOutputStream stream, long value) {
        writeUInt16(stream, (int) (value & 0xFFFF));
        writeUInt16(stream, (int) ((value >> 16) & 0xFFFF));
    }

    /**
     * Writes the UTF-8 byte count as a UInt16 and then the bytes. A null string is written as
     * the count 0, the same as an empty one.
     */
    public static void writeString(ByteArrayOutputStream stream, String value) {
        byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeUInt16(stream, text.length);
        stream.write(text, 0, text.length);
    }
}
