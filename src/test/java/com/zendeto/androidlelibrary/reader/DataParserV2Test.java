package com.zendeto.androidlelibrary.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.model.BLETagModel;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Event records as a cooler sends them (little-endian), parsed by DataParserV2 through
 * BinaryReader into BLETagModel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataParserV2Test {

    private static final long EVENT_TIME = 1_700_000_000L;

    /** Header: format byte, sequence word, event time, device id word plus its top byte. */
    private static ByteArrayOutputStream header(int format) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(format);
        BinaryReader.writeUInt16(record, 258);
        BinaryReader.writeUInt32(record, EVENT_TIME);
        BinaryReader.writeUInt16(record, 0x1234);
        record.write(0x56);
        return record;
    }

    private static BLETagModel parse(SmartDeviceType type, ByteArrayOutputStream record) {
        return new DataParserV2().parse(type, new BinaryReader(record.toByteArray()));
    }

    @Test
    public void environmentEventOfFfmbBelowZero() {
        ByteArrayOutputStream record = header(4);
        BinaryReader.writeUInt16(record, -235);  // probe temperature in tenths, signed
        record.write(0);                         // probe voltage, not reported
        BinaryReader.writeUInt16(record, 2300);  // cooler voltage in tenths

        BLETagModel tag = parse(SmartDeviceType.SollatekFFMB, record);

        assertEquals("ENVIRONMENT", tag.getEventKeyValue().get("recordType"));
        assertEquals("-23.5", tag.getEventKeyValue().get("environmentTemperature"));
        assertEquals("230.0", tag.getEventKeyValue().get("coolerVoltage"));
    }

    @Test
    public void gpsEventWithDigitCoordinates() {
        ByteArrayOutputStream record = header(1);
        byte[] coordinates = "512013".getBytes(StandardCharsets.US_ASCII);  // two 3-digit texts
        record.write(coordinates, 0, coordinates.length);

        BLETagModel tag = parse(SmartDeviceType.SollatekGBR1, record);

        assertEquals("GPS_EVENT", tag.getEventKeyValue().get("recordType"));
    }

    @Test
    public void headerWithAllBitsSetEndsTheRecords() {
        ByteArrayOutputStream record = header(0xFF);
        record.write(new byte[6], 0, 6);  // the rest of the 16-byte record

        assertNull(parse(SmartDeviceType.SollatekFFMB, record));
    }
}
