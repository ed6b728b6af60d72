package com.brivibex.elstat.usecase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivibex.elstat.nexo.scanner.NexoBleDeviceScanner;

/**
 * Keeps scanning for controllers until stopped, or until a scheduled expiration action runs.
 */
public class ContinuousDeviceDiscoverUseCase {
    private static ContinuousDeviceDiscoverUseCase instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable expirationAction;

    private ContinuousDeviceDiscoverUseCase(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized ContinuousDeviceDiscoverUseCase getInstance(Context context) {
        if (instance == null) {
            instance = new ContinuousDeviceDiscoverUseCase(context);
        }
        return instance;
    }

    /** Starts scanning anew. */
    public void start() {
        NexoBleDeviceScanner.getInstance(appContext).startScan();
    }

    /** Stops scanning. */
    public void stop() {
        NexoBleDeviceScanner.getInstance(appContext).stopScan();
    }

    /** Runs action on the main thread after minutes, in place of any action scheduled before. */
    public synchronized void scheduleExpirationAction(int minutes, Runnable action) {
        if (expirationAction != null) {
            handler.removeCallbacks(expirationAction);
        }
        expirationAction = action;
        handler.postDelayed(action, minutes * 60_000L);
    }
}
