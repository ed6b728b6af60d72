/*
 * Runs one upload session for an UploadDataService and shows its progress as a notification.
 * onCreate marks the session as running, prepares a partial wake lock and a main-looper Handler,
 * then starts the data upload and the remote-command status upload through a SmartServerAPI.
 * sendUpdate timestamps progress and failures and shows them on the main thread. When the data
 * upload fails or finishes, the log upload starts, and either outcome of that upload calls
 * onDestroy to end the session.
 */
package com.melretia.fddfusync.gbrone.service;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.sdk.SmartServerAPI;
import com.melretia.fddfusync.gbrone.sdk.callback.WSBinaryProgressCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringProgressCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSUploadCallback;
import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.model.HttpModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VHProcessUtils {

    private static final String TAG = "VHProcessUtils";

    /**
     * Stops a second start: onCreate does nothing while this is true, and onDestroy tears down
     * only while it is true.
     */
    private boolean isVHRunning = false;

    private UploadDataService uploadDataService = null;

    /**
     * Created in onCreate on the service's main looper before the first sendUpdate call, because
     * sendUpdate posts every notification straight to it.
     */
    public Handler mHandler;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private SmartServerAPI smartServerAPI = null;
    public static final String VH_START_ACTION = "fddfusync.VH.Start.UploadAction";
    public static final String VH_STOP_ACTION = "fddfusync.VH.Stop.UploadAction";
    public static final String VH_STOP_START_ACTION = "fddfusync.VH.Stop.Start.Action";
    private static final String WAKELOCK_TAG = "WakeLock:VHProcessUtils";

    public VHProcessUtils(UploadDataService uploadDataService) {
        this.uploadDataService = uploadDataService;
    }

    private Context getApplicationContext() {
        return uploadDataService;
    }

    private UploadDataService getService() {
        return uploadDataService;
    }

    public void onCreate() {
        try {
            MyBugfender.Log.d(TAG, "onCreate", 3);

            if (!isVHRunning()) {
                isVHRunning = true;
                //initialize wake lock
                initWakeLock();
                mHandler = new Handler(getService().getMainLooper());
                sendUpdate(null, "VH Service initialized", true);
                onStartCommand();
            } else {
                MyBugfender.Log.d(TAG, "onCreate VH Already Running", 3);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    private void onStartCommand() {
        try {
            // The wake lock is taken only when Utils.isMarshmallowAndOnwardOS() returns false, so
            // on later systems the upload runs without holding it.
            if (!Utils.isMarshmallowAndOnwardOS()) {
                acquireWakeLock();
            }
            if (isVHRunning()) {
                MyBugfender.Log.d(TAG, "onStartCommand isVHRunning :" + isVHRunning(), 3);
                // Kept in a field so the upload callbacks can start the log upload on this same
                // instance; they skip that step while the field is still null.
                smartServerAPI = new SmartServerAPI(getApplicationContext());
                smartServerAPI.uploadData(wsUploadCallback);
                // This callback only logs, and the session's end depends on the data and log
                // uploads, not on this request.
                smartServerAPI.uploadRemoteCommandsStatus(new WSBinaryProgressCallback() {
                    @Override
                    public void onProgress(long Left, String Message) {
                        MyBugfender.Log.d(TAG, Message);
                    }

                    @Override
                    public void onSuccess(HttpModel result) {
                        MyBugfender.Log.d(TAG, "App Command uploaded.");
                    }

                    @Override
                    public void onFailure(String Message, int StatusCode, Exception exception) {
                        MyBugfender.Log.d(TAG, Message);
                    }
                });

            } else {
                MyBugfender.Log.d(TAG, "onStartCommand canRunService is false Let's Stop Service", 3);
                onDestroy();
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    public boolean isVHRunning() {
        return isVHRunning;
    }

    public void onDestroy() {
        try {
            if (isVHRunning()) {
                // The order matters: the flag is cleared first so a repeated call falls through,
                // and pending Handler messages are removed before the final update is posted, so
                // the "Process Finish" notice is not dropped.
                try {
                    isVHRunning = false;
                    releaseWakeLock();
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    sendUpdate(null, "Process Finish", true);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                isVHRunning = false;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    private void initWakeLock() {
        MyBugfender.Log.d(TAG, "initWakeLock", 4);
        // Creates a partial wake lock, which keeps the CPU running while the screen may turn off;
        // getWakeLock and getPowerManager call this lazily if the fields are still null.
        mPowerManager = (PowerManager) getService().getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    }

    private PowerManager getPowerManager() {
        if (mPowerManager == null) {
            initWakeLock();
        }
        return mPowerManager;
    }

    private PowerManager.WakeLock getWakeLock() {
        if (mWakeLock == null) {
            initWakeLock();
        }
        return mWakeLock;
    }

    private void acquireWakeLock() {
        MyBugfender.Log.d(TAG, "go for acquireWakeLock", 4);
        try {
            if (getWakeLock() != null) {
                // Wake locks are reference counted by default, so acquiring only when the lock is
                // not held keeps a single hold that the one release in releaseWakeLock frees.
                if (getWakeLock().isHeld()) {
                    MyBugfender.Log.d(TAG, "WakeLock is Held", 4);
                } else {
                    getWakeLock().acquire();
                }
            }
        } catch (Throwable th) {
        }
    }

    private void releaseWakeLock() {
        MyBugfender.Log.d(TAG, "go for releaseWakeLock", 4);
        try {
            if (getWakeLock() != null) {
                // Releasing a wake lock that is not held throws, so this check lets onDestroy run
                // when the lock was never acquired, as on Marshmallow and later.
                if (getWakeLock().isHeld()) {
                    getWakeLock().release();
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * show update in the service notification
     */
    private synchronized void sendUpdate(final String title, final String message, final boolean uploadOnBugfender) {

        // Header is "Service" plus the title when one is given, and the text is prefixed with the
        // local time: title "Data Upload onFailure" and message "404 Not Found" at 14:05:09 give
        // header "Service Data Upload onFailure" and text "14:05:09 404 Not Found".
        mHandler.post(() -> {
            try {

                String header = "Service";
                if (!TextUtils.isEmpty(title)) {
                    header += " " + title;
                }

                if (uploadOnBugfender) {
                    uploadOnBugfender(title + " " + message);
                }

                Calendar calendar = Calendar.getInstance();
                Date currentLocalTime = calendar.getTime();
                SimpleDateFormat date = new SimpleDateFormat("HH:mm:ss",
                        Locale.ENGLISH);
                String localTime = date.format(currentLocalTime);

                String msg = localTime + " " + message;

                getService().showNotification(header, msg, 0, 0, false);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        });
    }

    private synchronized void uploadOnBugfender(String text) {
        MyBugfender.Log.d(TAG, text, 4);
    }


    private WSUploadCallback wsUploadCallback = new WSUploadCallback() {
        @Override
        public void onProgress(long Left, String MACAddress, String Message) {
            // The count left comes first, so Left 3 and Message "records" show as "3 records",
            // with the device address as the notification title.
            sendUpdate(MACAddress, Left + " " + Message, true);
        }

        // Nothing happens here; the session moves on only through onFailure or onAllDataUploaded,
        // and both of them start the log upload.
        @Override
        public void onSuccess(UploadStatusModel uploadStatusModel, HttpModel result) {

        }

        @Override
        public void onFailure(UploadStatusModel uploadStatusModel, String Message, int StatusCode, Exception exception) {
            sendUpdate("Data Upload onFailure", StatusCode + " " + Message, true);
            if (smartServerAPI != null) {
                smartServerAPI.uploadDataUploadDownloadLog(wsStringProgressCallback);
            }
        }

        @Override
        public void onAllDataUploaded() {
            if (smartServerAPI != null) {
                smartServerAPI.uploadDataUploadDownloadLog(wsStringProgressCallback);
            }
        }
    };

    private WSStringProgressCallback wsStringProgressCallback = new WSStringProgressCallback() {
        @Override
        public void onProgress(long Left, String Message) {
            sendUpdate(null, Left + " " + Message, true);
        }

        // Either outcome of the log upload ends the session, which releases the wake lock and
        // posts the final notice.
        @Override
        public void onSuccess(HttpModel result) {
            onDestroy();
        }

        @Override
        public void onFailure(String Message, int StatusCode, Exception exception) {
            sendUpdate("Data Upload Log onFailure", StatusCode + " " + Message, true);
            onDestroy();
        }
    };

}
