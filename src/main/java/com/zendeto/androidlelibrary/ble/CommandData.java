package com.zendeto.androidlelibrary.ble;

/**
 * The last command a SmartDeviceManager sent.
 */
public class CommandData {
    private final byte[] requestData;

    CommandData(byte[] requestData) {
        this.requestData = requestData;
    }

    /**
     * The request as written to the device: the command code byte followed by the payload.
     */
    public byte[] getRequestData() {
        return requestData;
    }
}
