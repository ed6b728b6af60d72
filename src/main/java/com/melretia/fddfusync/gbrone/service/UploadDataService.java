/*
 * Runs as a sticky foreground service that hosts the VHProcessUtils and ScanningProcessUtils
 * helpers and uploads two local SQLite tables, command-status rows and deep-sleep rows, to the
 * server. Nearly all work arrives as local broadcasts: some start, stop or restart a helper,
 * others start an upload of one device's row or a pass over a whole table. A pass sends the first
 * row, deletes it on a 2xx response and loads the next row, until the table is empty or a send
 * fails. One boolean flag per table marks a running pass; it keeps the chain going and stops a
 * second pass from starting. A single foreground notification, built once, is rewritten for status
 * and progress.
 */
package com.melretia.fddfusync.gbrone.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.callback.VHCallback;
import com.melretia.fddfusync.gbrone.networkUtils.VHApiCallbackImpl;
import com.melretia.fddfusync.gbrone.utils.AppInfoUtils;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.networkUtils.ApiCallback;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;
import com.zendeto.androidlelibrary.sqlite.SqliteCommandStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class UploadDataService extends Service {


    private static final String TAG = "UploadDataService";
    /**
     * No binding is offered, because onBind returns null, so this static reference is how other
     * code reaches the running service's public methods.
     */
    private static UploadDataService mInstance = null;

    /**
     * Static, unlike scanningProcessUtils, so the reference outlives an instance. onCreate
     * replaces it with a helper tied to the new service, and onDestroy stops the helper but leaves
     * the reference set.
     */
    private static VHProcessUtils vhProcessUtils;

    public static UploadDataService getInstance() {
        return mInstance;
    }

    /**
     * These actions are received through LocalBroadcastManager, so only code in this process can
     * trigger uploads. An optional ActualMAC extra narrows an upload to one device's row.
     */
    public static final String ACTION_COMMAND_STATUS_UPLOAD = "com.melretia.fddfusync.commandStatusUpload";
    public static final String ACTION_COMMAND_STATUS_UPLOAD_STOP = "com.melretia.fddfusync.commandStatusUpload.Stop";

    public static final String ACTION_DEEP_SLEEP_UPLOAD = "com.melretia.fddfusync.deepSleepUpload";
    public static final String ACTION_DEEP_SLEEP_UPLOAD_STOP = "com.melretia.fddfusync.deepSleepUpload.Stop";


    /**
     * System network-change broadcast. It goes to the context's registerReceiver, because the
     * local manager only carries intents sent inside this process.
     */
    private static IntentFilter VHIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }

    /**
     * Every action that localBroadCastReceiver compares against. An action does something only if
     * it is listed here and also has a branch in the receiver's if-chain.
     */
    private static IntentFilter LocalVHIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VHProcessUtils.VH_START_ACTION);
        intentFilter.addAction(VHProcessUtils.VH_STOP_ACTION);
        intentFilter.addAction(VHProcessUtils.VH_STOP_START_ACTION);
        intentFilter.addAction(ACTION_COMMAND_STATUS_UPLOAD);
        intentFilter.addAction(ACTION_DEEP_SLEEP_UPLOAD);

        intentFilter.addAction(ScanningProcessUtils.ACTION_START_SCAN);
        intentFilter.addAction(ScanningProcessUtils.ACTION_STOP_SCAN);
        intentFilter.addAction(ScanningProcessUtils.ACTION_STOP_START_SCAN);

        // Upload Actions
        intentFilter.addAction(ACTION_COMMAND_STATUS_UPLOAD_STOP);
        intentFilter.addAction(ACTION_DEEP_SLEEP_UPLOAD_STOP);
        return intentFilter;
    }

    /**
     * Fires on every connectivity change, whether the network was gained or lost. networkAvailable
     * is only logged, because InternetChangeAction checks the network again itself.
     */
    private BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent != null) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    final boolean networkAvailable = Utils.isNetworkAvailable(UploadDataService.this);
                    MyBugfender.Log.d(TAG, "onReceive: CONNECTIVITY_ACTION " + "Internet " + (networkAvailable ? "Connected" : "Not Connected"), Log.INFO);
                    InternetChangeAction();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MyBugfender.Log.d(TAG, "onCreate", Log.INFO);
        mHandler = new Handler(getMainLooper());
        // getInstance() returns null until this line runs, and again after onDestroy.
        mInstance = this;
        // Read before it is replaced, so the new handler can pass exceptions on to it. Reading it
        // after the replacement would return the new handler, which would then call itself.
        Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        // Any uncaught exception on any thread of the process is logged, handed to the handler
        // set before this one, and then ends the process with status 2. With START_STICKY the
        // system may later recreate the service.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e != null) {
                    MyBugfender.Log.e(TAG, "Unhandled excpetion in UploadDataService" + e.getMessage(), Log.DEBUG);
                }
                if (defaultUEH != null) {
                    defaultUEH.uncaughtException(t, e);
                }
                System.exit(2);
            }
        });

        // Calls startForeground through showNotification, so the service is in the foreground from
        // creation, before any broadcast has been handled.
        showNotification(null, "Service initialized", 0, 0, false);

        // The receiver branches null-check both helpers, so an action that finds a helper unset
        // does nothing.
        RegisterBroadCastReceiver();
        RegisterLocalBroadCastReceiver();

        vhProcessUtils = new VHProcessUtils(UploadDataService.this);
        scanningProcessUtils = new ScanningProcessUtils(UploadDataService.this);
    }

    /**
     * False until onCreate has created the scanning helper.
     */
    public boolean isScanning() {
        return scanningProcessUtils != null && scanningProcessUtils.isScanning();
    }

    /**
     * Dropped without notice if called before onCreate, because the callback is stored only in the
     * scanning helper.
     */
    public void setVHCallback(VHCallback vhCallback) {
        if (scanningProcessUtils != null) {
            scanningProcessUtils.setVHCallback(vhCallback);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyBugfender.Log.d(TAG, "onStartCommand", Log.INFO);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. The intent is not read here, so all work still arrives through the
        // receivers registered in onCreate.
        return START_STICKY;
    }

    private void RegisterBroadCastReceiver() {
        registerReceiver(broadCastReceiver, VHIntentFilter());
    }

    private void UnRegisterBroadCastReceiver() {
        unregisterReceiver(broadCastReceiver);
    }

    private LocalBroadcastManager broadcastManager = null;

    private void RegisterLocalBroadCastReceiver() {
        // Kept in a field so UnRegisterLocalBroadCastReceiver can skip the call when registration
        // never happened.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(localBroadCastReceiver, LocalVHIntentFilter());
    }

    private void UnRegisterLocalBroadCastReceiver() {
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(localBroadCastReceiver);
    }

    /**
     * Dispatches on the intent action. Each helper start or stop is handed to that helper's own
     * onCreate and onDestroy, and this service keeps no scan or VH state of its own.
     */
    private BroadcastReceiver localBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent != null) {
                MyBugfender.Log.d(TAG, "Action => " + intent.getAction());
                if (VHProcessUtils.VH_START_ACTION.equals(intent.getAction())) {
                    MyBugfender.Log.d(TAG, "onReceive: VH Start", Log.DEBUG);
                    if (vhProcessUtils != null) vhProcessUtils.onCreate();

                } else if (VHProcessUtils.VH_STOP_ACTION.equals(intent.getAction())) {
                    MyBugfender.Log.d(TAG, "onReceive: VH Stop", Log.DEBUG);
                    if (vhProcessUtils != null) vhProcessUtils.onDestroy();

                } else if (ScanningProcessUtils.ACTION_STOP_SCAN.equals(intent.getAction())) {
                    MyBugfender.Log.d(TAG, "onReceive: ScanningProcessUtils Stop", Log.DEBUG);
                    if (scanningProcessUtils != null) scanningProcessUtils.onDestroy();

                } else if (VHProcessUtils.VH_STOP_START_ACTION.equals(intent.getAction())) {
                    MyBugfender.Log.d(TAG, "onReceive: VH Stop Start", Log.INFO);
                    if (vhProcessUtils != null) {
                        // Stopping and then starting restarts the helper in place without
                        // replacing its object.
                        vhProcessUtils.onDestroy();
                        vhProcessUtils.onCreate();
                    }

                } else if (ScanningProcessUtils.ACTION_START_SCAN.equals(intent.getAction())) {
                    MyBugfender.Log.d(TAG, "onReceive: ScanningProcessUtils Start", Log.INFO);
                    if (scanningProcessUtils != null) {
                        // A start always restarts. Any scan already running is stopped first, so
                        // repeated start broadcasts do not stack scans.
                        scanningProcessUtils.onDestroy();
                        scanningProcessUtils.onCreate();
                    }
                } else if (ACTION_COMMAND_STATUS_UPLOAD.equals(intent.getAction())) {
                    // With no network the request is dropped, not queued. The rows stay in the
                    // table, and a later broadcast has to start the upload again.
                    if (Utils.isNetworkAvailable(context)) {
                        // With ActualMAC, the matching row is sent whether or not a pass is
                        // running. Without it, a new pass starts only when none is running, so
                        // repeated broadcasts do not launch parallel chains.
                        if (intent.hasExtra("ActualMAC")) {
                            String macAddress = intent.getStringExtra("ActualMAC");
                            startCommandStatusUpload(macAddress);
                        } else {
                            if (!isCommandStatusQueueOnGoing) startCommandStatusUpload();
                        }
                    }

                } else if (ACTION_COMMAND_STATUS_UPLOAD_STOP.equals(intent.getAction())) {
                    // Clearing the flag does not cancel the request in flight. Its onResponse sees
                    // false and does not load the next row.
                    setCommandStatusQueueOnGoing(false);

                } else if (ACTION_DEEP_SLEEP_UPLOAD.equals(intent.getAction())) {
                    // Same network and ActualMAC rules as the command-status branch, applied to
                    // the deep-sleep table and its own flag.
                    if (Utils.isNetworkAvailable(context)) {
                        if (intent.hasExtra("ActualMAC")) {
                            String macAddress = intent.getStringExtra("ActualMAC");
                            startDeepSleepStatusUpload(macAddress);
                        } else {
                            if (!isDeepSleepQueueOnGoing) startDeepSleepStatusUpload();
                        }
                    }

                } else if (ACTION_DEEP_SLEEP_UPLOAD_STOP.equals(intent.getAction())) {
                    // Ends the pass after the upload in flight; the rows stay for a later pass.
                    setDeepSleepQueueOnGoing(false);

                }
            }
        }
    };

    /**
     * Created on the first showNotification call and then reused, so later calls change only the
     * title, text, progress and content intent.
     */
    private NotificationCompat.Builder mNotificationBuilder = null;

    /**
     * VERBOSE channel
     */
    private final static String VERBOSE_NOTIFICATION_CHANNEL_ID = "50";
    /**
     * VERBOSE channel name
     */
    private CharSequence VERBOSE_NOTIFICATION_CHANNEL_NAME = "Service";

    /**
     * Synchronized so that concurrent callers do not interleave changes to the one shared builder.
     */
    public synchronized void showNotification(final String contentTitle, final String contentText, final int index,
                                              final int count,
                                              final boolean setProgress) {
        try {

            if (mNotificationBuilder == null) {
                // Notification channels exist only from Android O. Before that, the builder is
                // created without a channel ID.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(VERBOSE_NOTIFICATION_CHANNEL_ID,
                            VERBOSE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableVibration(false);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                        notificationManager.createNotificationChannel(notificationChannel);

                    mNotificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, VERBOSE_NOTIFICATION_CHANNEL_ID);
                } else {
                    mNotificationBuilder = new androidx.core.app.NotificationCompat.Builder(this);
                }

                mNotificationBuilder.setSmallIcon(R.mipmap.ic_notification);
                mNotificationBuilder.setContentInfo(CONTENT_INFO);
                mNotificationBuilder.setPriority(3);
                // No vibration pattern is set. With setOnlyAlertOnce, each repost of this
                // notification updates silently instead of alerting again.
                mNotificationBuilder.setVibrate(null);
                mNotificationBuilder.setOnlyAlertOnce(true);

            }
            mNotificationBuilder.setNumber(0);
            if (setProgress) {
                mNotificationBuilder.setContentTitle(contentTitle);
                // An index of 0 is counted as 1, so the first step already shows progress. For
                // example, index 0 with count 4 gives 1/4, which is 25%. Index 2 with count 4
                // gives 50% and text such as "Upload (50%)". Float division keeps 1/4 from
                // truncating to 0.
                float i = index == 0 ? index + 1 : index;
                float n = count;
                int percentage = (int) ((i / n) * 100);

                MyBugfender.Log.d(TAG, "Index : " + index + ", Count : " + count + ", Percentage : " + percentage, Log.INFO);
                // Index 4 with count 4 lands here: the text becomes "Upload Complete" and
                // setProgress(0, 0, false) removes the bar. Count 0 with index 0 also lands here.
                // The percentage above is then 1/0, which is infinity and casts to
                // Integer.MAX_VALUE, and it is only logged.
                if (index >= count) {
                    mNotificationBuilder.setContentText(String.format("%s Complete", contentText));
                    mNotificationBuilder.setProgress(0, 0, false);
                    mNotificationBuilder.setContentIntent((getHomePendingIntent()));
                } else {
                    mNotificationBuilder.setContentText(String.format("%s (%s", contentText, percentage) + "%)");
                    mNotificationBuilder.setProgress(count, index, false);
                    mNotificationBuilder.setContentIntent((getHomePendingIntent()));
                }
            } else {
                // Without progress, the title and text are used exactly as given, a null title
                // included, and any bar left by an earlier progress call is removed.
                mNotificationBuilder.setContentTitle(contentTitle);
                mNotificationBuilder.setContentText(contentText);
                mNotificationBuilder.setProgress(0, 0, false);
            }
            mNotificationBuilder.setContentIntent((getHomePendingIntent()));
            // Every call uses ID 1, so this replaces the current foreground notification instead
            // of adding another one.
            startForeground(1, mNotificationBuilder.build());
        } catch (Exception e) {
            // Failures are only logged, so a notification problem never reaches the caller. In
            // that case the foreground call above may not have happened.
            MyBugfender.Log.e(TAG, e);
        }

    }

    /**
     * Application home screen pending intent.
     *
     * @return application home screen pending intent.
     */
    private PendingIntent getHomePendingIntent() {
        Intent resultIntent = new Intent();

        return PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Content Info
     */
    public final static String CONTENT_INFO = "Service";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Callers use getInstance() instead.
        return null;
    }

    private Handler mHandler = null;

    @Override
    public void onDestroy() {
        MyBugfender.Log.d(TAG, "onDestroy", Log.INFO);
        // The receivers are removed first, so no broadcast can restart a helper after it is
        // stopped below.
        UnRegisterBroadCastReceiver();
        UnRegisterLocalBroadCastReceiver();

        if (vhProcessUtils != null) vhProcessUtils.onDestroy();

        if (scanningProcessUtils != null) {
            scanningProcessUtils.onDestroy();
        }

        // Passing true also removes the notification posted by showNotification.
        stopForeground(true);
        mInstance = null;

        super.onDestroy();
    }

    /**
     * Runs on each connectivity change. It calls the logger's forceSendOnce only when the network
     * is up; a lost connection is only logged.
     */
    private void InternetChangeAction() {
        if (Utils.isNetworkAvailable(this)) {
            MyBugfender.forceSendOnce();
        } else {
            MyBugfender.Log.d(TAG, "Not connected to Internet", Log.DEBUG);
        }
    }


    private VHApiCallbackImpl vhApiCallback = null;

    /**
     * Created on first use with the server URL read at that moment, then reused. Each upload also
     * passes the server URL read at call time.
     */
    public VHApiCallbackImpl getVHApiCallbackImpl() {
        if (vhApiCallback == null)
            vhApiCallback = new VHApiCallbackImpl(SPreferences.getServerURL(getApplicationContext()), getApplicationContext());
        return vhApiCallback;
    }


    private ScanningProcessUtils scanningProcessUtils = null;

    /**
     * Sends only the first row whose column matches actualMac, and never sets the pass flag. A
     * non-2xx response in its callback still clears the flag, and that also ends any pass that is
     * running.
     */
    public void startCommandStatusUpload(String actualMac) {
        try {
            List<SqliteCommandStatus> commandStatusList = new SqliteCommandStatus().load(getApplicationContext(),
                    "ActualMap" + "= ?", new String[]{actualMac});
            if (commandStatusList != null && !commandStatusList.isEmpty()) {
                callUploadFaultySerialCommandStatus(commandStatusList.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "startCommandStatusUpload(actualMac) -> ", e);
        }
    }

    /**
     * True while a command-status pass runs. The no-MAC branch of the receiver reads it to avoid
     * starting a second pass.
     */
    private boolean isCommandStatusQueueOnGoing = false;

    public void startCommandStatusUpload() {
        try {
            // Once a 401 has set this preference, every pass stops here with nothing sent for as
            // long as the preference stays true.
            if (!SPreferences.getIsUnauthorizedLoginRequired(getApplicationContext())) {
                List<SqliteCommandStatus> commandStatusList = new SqliteCommandStatus().load(getApplicationContext(),
                        null, null, 1, null);

                if (commandStatusList != null && !commandStatusList.isEmpty()) {
                    // The flag is set before the request because onResponse checks it to decide
                    // whether to load the next row.
                    setCommandStatusQueueOnGoing(true);
                    callUploadFaultySerialCommandStatus(commandStatusList.get(0));
                } else {
                    setCommandStatusQueueOnGoing(false);
                }
            } else {
                setCommandStatusQueueOnGoing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "startCommandStatusUpload() -> ", e);
            setCommandStatusQueueOnGoing(false);
        }
    }

    private synchronized void setCommandStatusQueueOnGoing(boolean isCommandStatusQueueOnGoing) {
        this.isCommandStatusQueueOnGoing = isCommandStatusQueueOnGoing;
    }

    /**
     * Posts one row asynchronously. The row is deleted only inside onResponse, so if the process
     * dies before then, the row is still there for a later upload. HashMap accepts null values, so
     * every key is sent even when a getter returns null.
     */
    public void callUploadFaultySerialCommandStatus(final SqliteCommandStatus sqliteCommandStatus) {
        try {
            final Map<String, Object> data = new HashMap<>();
            data.put("SToken", SPreferences.getBdToken(getApplicationContext()));
            data.put("UserName", SPreferences.getUserName(getApplicationContext()));
            data.put("ActualMAC", sqliteCommandStatus.getActualMAC());
            data.put("StaticMAC", sqliteCommandStatus.getStaticMAC());
            data.put("DefaultPassword", sqliteCommandStatus.getDefaultPassword());
            data.put("PasswordGroup1", sqliteCommandStatus.getPasswordGroup1());
            data.put("PasswordGroup2", sqliteCommandStatus.getPasswordGroup2());
            data.put("PasswordGroup3", sqliteCommandStatus.getPasswordGroup3());
            data.put("PasswordGroup4", sqliteCommandStatus.getPasswordGroup4());
            data.put("PasswordGroup5", sqliteCommandStatus.getPasswordGroup5());
            data.put("SmartDeviceSN", sqliteCommandStatus.getDeviceSN());
            data.put("ClockSet", sqliteCommandStatus.getClockSet());
            data.put("IBeaconFrame", sqliteCommandStatus.getiBeaconFrame());
            data.put("Uuid", sqliteCommandStatus.getiBeaconUUID());
            data.put("IBeaconMajorMinor", sqliteCommandStatus.getMajorMinor());
            data.put("UidFrame", sqliteCommandStatus.getUidFrame());
            data.put("UidNamespaceInstance", sqliteCommandStatus.getUidNamespaceInstance());
            data.put("UrlFrame", sqliteCommandStatus.getUrlFrame());
            data.put("EddystoneURL", sqliteCommandStatus.getEddystoneURL());
            data.put("DeepSleep", sqliteCommandStatus.getDeepSleepStatus());
            data.put("ResetDeviceStatus", sqliteCommandStatus.getDeviceRestartStatus());
            data.put("DoubleDoorStatus", sqliteCommandStatus.getDoubleDoorStatus());

            // Handset and app details are read at send time, not taken from the stored row.
            data.put("WifiMAC", Utils.getWIFIMacAddress(getApplicationContext()));
            data.put("RSSI", sqliteCommandStatus.getRssi());
            data.put("AppVersion", AppInfoUtils.getAppVersion(getApplicationContext()));
            data.put("DeviceModel", AppInfoUtils.getDeviceModel());
            data.put("DeviceMfg", AppInfoUtils.getDeviceManufacturer());
            data.put("OSName", AppInfoUtils.getOSName());

            getVHApiCallbackImpl().callAddFaultySerialStatus(SPreferences.getServerURL(getApplicationContext()), data, new ApiCallback<ResponseBody>() {
                @Override
                public void onError(Throwable e) {
                    MyBugfender.Log.e(TAG, "callUploadFaultySerialCommandStatus -> ", e);
                    // On a transport error the row is not deleted and the pass ends, so the row
                    // is sent again by the pass a later broadcast starts.
                    if (isCommandStatusQueueOnGoing) {
                        setCommandStatusQueueOnGoing(false);
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(Response<ResponseBody> t) {
                    // Retrofit counts codes 200 to 299 as successful. Only then is the row
                    // deleted. On 401 or any other code the row stays in the table, the pass ends
                    // and the next pass picks the row up again.
                    if (t.isSuccessful()) {
                        sqliteCommandStatus.delete(getApplicationContext());
                    } else {
                        // Besides ending this pass, the preference makes later calls to both
                        // no-MAC start methods return at their first check. The foreground
                        // notification changes to the expiry message.
                        if (t.code() == 401) {
                            MyBugfender.Log.i(TAG, "callUploadFaultySerialCommandStatus -> Session expired");
                            SPreferences.setIsUnauthorizedLoginRequired(getApplicationContext(), true);
                            showNotification("Session has expired", "", 0, 0, false);
                        } else {
                            MyBugfender.Log.i(TAG, "callUploadFaultySerialCommandStatus -> Something went wrong Response code => " + t.code());
                        }
                        setCommandStatusQueueOnGoing(false);
                    }
                    // This keeps the queue draining. Each successful upload reloads the first
                    // row, so the pass ends when the table is empty, the unauthorized-login
                    // preference is set, an upload fails, or an exception clears the flag.
                    // Single-MAC uploads never set the flag, so on their own they do not start
                    // this chain.
                    if (isCommandStatusQueueOnGoing) {
                        startCommandStatusUpload();
                    }
                }
            });
        } catch (Exception e) {
            // Building or sending the request threw, so no callback will come. The row stays in
            // the table and the pass ends here.
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "callUploadFaultySerialCommandStatus() -> ", e);
            if (isCommandStatusQueueOnGoing) {
                setCommandStatusQueueOnGoing(false);
            }
        }
    }

    /**
     * Matches on DeviceMAC. Otherwise it follows the same rules as the single-MAC command-status
     * upload, including that a failure clears the deep-sleep flag.
     */
    public void startDeepSleepStatusUpload(String actualMac) {
        try {
            List<SqLiteDeepSleepDevices> deepSleepDevices = new SqLiteDeepSleepDevices().load(getApplicationContext(),
                    "DeviceMAC" + "= ?", new String[]{actualMac});
            if (deepSleepDevices != null && !deepSleepDevices.isEmpty()) {
                callUploadDeepSleepStatus(deepSleepDevices.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "startDeepSleepStatusUpload(actualMac) -> ", e);
        }
    }


    /**
     * True while a deep-sleep pass runs. It is independent of the command-status flag, so both
     * passes can run at the same time.
     */
    private boolean isDeepSleepQueueOnGoing = false;

    public void startDeepSleepStatusUpload() {
        try {
            // Same preference check as the command-status pass: after a 401, both tables stop
            // uploading.
            if (!SPreferences.getIsUnauthorizedLoginRequired(getApplicationContext())) {
                List<SqLiteDeepSleepDevices> deepSleepDevicesList = new SqLiteDeepSleepDevices().load(getApplicationContext(),
                        null, null, 1, null);

                if (deepSleepDevicesList != null && !deepSleepDevicesList.isEmpty()) {
                    MyBugfender.Log.d(TAG, "deepSleepDevicesList => " + deepSleepDevicesList.size());
                    // Set before the request so onResponse continues with the next row.
                    setDeepSleepQueueOnGoing(true);
                    callUploadDeepSleepStatus(deepSleepDevicesList.get(0));
                } else {
                    setDeepSleepQueueOnGoing(false);
                }
            } else {
                setDeepSleepQueueOnGoing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "startDeepSleepStatusUpload() -> ", e);
            setDeepSleepQueueOnGoing(false);
        }
    }

    public synchronized void setDeepSleepQueueOnGoing(boolean deepSleepQueueOnGoing) {
        isDeepSleepQueueOnGoing = deepSleepQueueOnGoing;
    }

    /**
     * Same send, delete and continue rules as callUploadFaultySerialCommandStatus, but with the
     * deep-sleep row's fields and a different server call.
     */
    public void callUploadDeepSleepStatus(final SqLiteDeepSleepDevices deepSleepDevices) {
        try {
            final Map<String, Object> data = new HashMap<>();
            data.put("SToken", SPreferences.getBdToken(getApplicationContext()));
            data.put("UserName", SPreferences.getUserName(getApplicationContext()));
            data.put("WifiMAC", Utils.getWIFIMacAddress(getApplicationContext()));
            data.put("SmartDeviceSN", deepSleepDevices.getDeviceSN());
            data.put("ActualMAC", deepSleepDevices.getDeviceMac());
            data.put("StaticMAC", deepSleepDevices.getStaticMac());
            data.put("DeepSleep", deepSleepDevices.getStatus());
            data.put("DeepSleepTime", deepSleepDevices.getTimestamp());
            data.put("RSSI", deepSleepDevices.getRssi());
            data.put("FWStatus", deepSleepDevices.getFWSuccess());
            data.put("FW", deepSleepDevices.getFwVersion());
            data.put("AppVersion", AppInfoUtils.getAppVersion(getApplicationContext()));
            data.put("DeviceModel", AppInfoUtils.getDeviceModel());
            data.put("DeviceMfg", AppInfoUtils.getDeviceManufacturer());
            data.put("OSName", AppInfoUtils.getOSName());
            MyBugfender.Log.d(TAG, "deepSleepDevices SN => " + deepSleepDevices.getDeviceSN());
            getVHApiCallbackImpl().callAddFaultyDeviceDeepSleepStatus(SPreferences.getServerURL(getApplicationContext()), data, new ApiCallback<ResponseBody>() {
                @Override
                public void onError(Throwable e) {
                    MyBugfender.Log.e(TAG, "callUploadDeepSleepStatus -> ", e);
                    if (isDeepSleepQueueOnGoing) {
                        setDeepSleepQueueOnGoing(false);
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onResponse(Response<ResponseBody> t) {
                    // Only a 2xx response deletes the row. Any other outcome ends the pass and
                    // leaves the row for the next pass.
                    if (t.isSuccessful()) {
                        deepSleepDevices.delete(getApplicationContext());
                    } else {
                        if (t.code() == 401) {
                            MyBugfender.Log.i(TAG, "callUploadDeepSleepStatus -> Session expired");
                            SPreferences.setIsUnauthorizedLoginRequired(getApplicationContext(), true);
                            showNotification("Session has expired", "", 0, 0, false);
                        } else {
                            MyBugfender.Log.i(TAG, "callUploadDeepSleepStatus -> Something went wrong Response code => " + t.code());
                        }
                        setDeepSleepQueueOnGoing(false);
                    }
                    // For example, three rows and three 2xx responses give three uploads. The
                    // fourth load finds the table empty and clears the flag, which ends the chain.
                    if (isDeepSleepQueueOnGoing) {
                        startDeepSleepStatusUpload();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, "callUploadDeepSleepStatus() -> ", e);
            // The flag is cleared here whether or not a pass was running. No request was made, so
            // the row stays in the table.
            setDeepSleepQueueOnGoing(false);
        }
    }
}
