package com.bugfender.sdk;

import android.util.Log;

/**
 * Stand-in for Bugfender's remote logging SDK, which no registry serves. It sends nothing
 * anywhere: crash reporting is only noted locally.
 */
public final class Bugfender {
    private static final String TAG = "Bugfender";

    private Bugfender() {
    }

    /** Notes that uncaught exceptions are to be reported; the stand-in keeps them local. */
    public static void enableCrashReporting() {
        Log.i(TAG, "crash reporting enabled (local only)");
    }
}
