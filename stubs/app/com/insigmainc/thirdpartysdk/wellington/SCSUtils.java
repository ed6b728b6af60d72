package com.insigmainc.thirdpartysdk.wellington;

import android.content.Context;

import com.bugfender.sdk.MyBugfender;

/**
 * Stand-in for a third-party SDK's start-up helper (com.insigmainc.thirdpartysdk, not served by
 * any registry). The app only starts it; nothing in the app talks to it afterwards, so it holds
 * the application context and does nothing more.
 */
public class SCSUtils {

    private static final String TAG = "SCSUtils";
    private static SCSUtils instance;

    private final Context context;

    private SCSUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The one instance, made on first call.
     */
    public static synchronized SCSUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SCSUtils(context);
            MyBugfender.Log.d(TAG, "started for " + instance.context.getPackageName());
        }
        return instance;
    }
}
