package com.brivibex.elstat.sdk.api;

import android.bluetooth.BluetoothDevice;

/**
 * Gets the result of NexoLiteSdk.verifyDeviceAsync.
 */
public interface NexoVerificationListener extends NexoErrorListener {
    /** The device is a controller of the signed-in customer; sn is its serial number. */
    void onAuthorized(BluetoothDevice device, String sn);

    /** The device is not a controller this customer may use. */
    void onUnauthorized(BluetoothDevice device);
}
