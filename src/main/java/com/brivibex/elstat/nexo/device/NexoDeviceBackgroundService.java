/*
 * Starts the shared continuous discovery when the service is started, and stops both the discovery
 * and this start request once a timer of the requested minutes fires. If NexoBleManager reports
 * the service as prevented, the request is stopped at once and nothing is scanned. Each start
 * command calls start again and schedules its own expiry action on the same discovery instance.
 */
package com.brivibex.elstat.nexo.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.usecase.ContinuousDeviceDiscoverUseCase;

/**
 * Scans for controllers in the background for the minutes given in EXTRA_EXPIRATION_TIME_MINUTES,
 * then stops. Does not run while NexoBleManager prevents it.
 */
public class NexoDeviceBackgroundService extends Service {

    /** How many minutes to scan. */
    public static final String EXTRA_EXPIRATION_TIME_MINUTES = "com.brivibex.elstat.ble.SERVICE_EXPIRATION_TIME_MINUTES";
    /**
     * Used when there is no intent or the intent lacks EXTRA_EXPIRATION_TIME_MINUTES.
     */
    private static final int DEFAULT_MINUTES = 10;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NexoBleManager.getInstance(this).isDeviceBackgroundServicePrevented()) {
            // stopSelf(startId) stops the service only if this is the latest start request, so a
            // newer start is not cut short.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        int minutes = intent == null ? DEFAULT_MINUTES : intent.getIntExtra(EXTRA_EXPIRATION_TIME_MINUTES, DEFAULT_MINUTES);
        final ContinuousDeviceDiscoverUseCase discovery = ContinuousDeviceDiscoverUseCase.getInstance(this);
        discovery.start();
        discovery.scheduleExpirationAction(minutes, () -> {
            discovery.stop();
            // Passing startId means an earlier start's expiry does not stop a service that has
            // been started again since.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
