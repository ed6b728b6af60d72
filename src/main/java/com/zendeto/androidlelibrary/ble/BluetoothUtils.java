package com.zendeto.androidlelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Access to the phone's Bluetooth adapter.
 */
public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    /**
     * Returns the phone's Bluetooth adapter, or null when the phone has none. With
     * includeDisabled false it also returns null while Bluetooth is turned off.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context, boolean includeDisabled) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || (!includeDisabled && !adapter.isEnabled())) {
            return null;
        }
        return adapter;
    }
}
