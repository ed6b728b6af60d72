package com.zendeto.androidlelibrary.init;

import android.content.Context;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceData;

/**
 * Starts the library once, when the app starts: opens its database, creating the tables on the
 * first run, so that the queues are ready before any device or upload job uses them.
 */
public final class SDKInsigma {

    private static final String TAG = "SDKInsigma";

    private SDKInsigma() {
    }

    /**
     * Starts the library. With debug true, the number of event data rows waiting for upload is
     * logged.
     */
    public static void init(Context context, boolean debug) {
        long events = new SqLiteDeviceData().count(context.getApplicationContext());
        if (debug) {
            MyBugfender.Log.d(TAG, "init: " + events + " device data rows waiting for upload");
        }
    }
}
