package com.brivibex.elstat.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivibex.elstat.nexo.ble.NexoBleManager;

/**
 * Follows changes of the phone's environment that the SDK depends on.
 */
public final class EnvironmentUtils {
    private static boolean registered;

    private EnvironmentUtils() {
    }

    /** Once per process: when Bluetooth goes off, every controller link is dropped. */
    public static synchronized void registerReceivers(Context context) {
        if (registered) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    NexoBleManager.getInstance(appContext).disconnectAll();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registered = true;
    }
}
