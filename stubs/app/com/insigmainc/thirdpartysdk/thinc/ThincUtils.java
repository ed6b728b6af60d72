package com.insigmainc.thirdpartysdk.thinc;

import com.bugfender.sdk.MyBugfender;

/**
 * Stand-in for a third-party SDK's start-up call (com.insigmainc.thirdpartysdk, not served by any
 * registry). The app only starts it and uses nothing from it, so it just logs that it started.
 */
public class ThincUtils {

    private static final String TAG = "ThincUtils";

    private ThincUtils() {
    }

    /**
     * Starts the SDK.
     */
    public static void init() {
        MyBugfender.Log.d(TAG, "started");
    }
}
