/*
 * Callback contract for a serial-number command. Success passes the device and its serial, failure
 * and progress pass text messages, and onGattError takes no arguments.
 */
package com.melretia.fddfusync.gbrone.defaultserial.callback;

import com.zendeto.androidlelibrary.ble.SmartDevice;

/**
 * To store reference of getting back to users.
 */

public interface DefaultSerialNumberCallback {
    void onCommandSuccess(SmartDevice device, String serialNumber);

    void onGattError();

    void onCommandFailure(SmartDevice device, String errorMessage);

    void onMessageUpdate(SmartDevice device, String message);
}
