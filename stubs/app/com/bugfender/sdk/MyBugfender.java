package com.bugfender.sdk;

import android.content.Context;

/**
 * Stand-in for the logging wrapper that sits in Bugfender's package: every line goes to
 * android.util.Log (Logcat); there is no remote log to send.
 */
public final class MyBugfender {
    private static final String TAG = "MyBugfender";

    private MyBugfender() {
    }

    /**
     * Starts logging for the app. The key would name the remote log; printToLogcat is kept for
     * the caller's sake, since this stand-in always prints to Logcat.
     */
    public static void init(Context context, String appKey, boolean printToLogcat) {
        android.util.Log.i(TAG, "logging started for " + context.getPackageName());
    }

    /** Would push queued lines to the remote log; there is none, so nothing waits. */
    public static void forceSendOnce() {
        android.util.Log.d(TAG, "forceSendOnce: nothing queued");
    }

    /**
     * Log calls with a tag; the forms with an int take an android.util.Log priority for the line.
     */
    public static final class Log {
        private Log() {
        }

        public static void d(String tag, String message) {
            android.util.Log.d(tag, String.valueOf(message));
        }

        public static void d(String tag, String message, int priority) {
            android.util.Log.println(priority, tag, String.valueOf(message));
        }

        public static void i(String tag, String message) {
            android.util.Log.i(tag, String.valueOf(message));
        }

        public static void i(String tag, String message, int priority) {
            android.util.Log.println(priority, tag, String.valueOf(message));
        }

        public static void w(String tag, String message, int priority) {
            android.util.Log.println(priority, tag, String.valueOf(message));
        }

        public static void e(String tag, String message) {
            android.util.Log.e(tag, String.valueOf(message));
        }

        public static void e(String tag, Throwable throwable) {
            android.util.Log.e(tag, String.valueOf(throwable), throwable);
        }

        public static void e(String tag, String message, Throwable throwable) {
            android.util.Log.e(tag, String.valueOf(message), throwable);
        }

        public static void e(String tag, String message, int priority) {
            android.util.Log.println(priority, tag, String.valueOf(message));
        }
    }
}
