package com.zendeto.androidlelibrary.reader;

import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.model.BLETagModel;

/**
 * Turns one binary record read from a device into a BLETagModel.
 */
public interface IDataParser {

    /**
     * Parses the record held by the reader, as laid out for the given device type. Returns null
     * when the record holds no event.
     */
    BLETagModel parse(SmartDeviceType deviceType, BinaryReader reader);
}
