/*
 * Drives a repeating Bluetooth LE scan cycle for the owning UploadDataService. The scan looks for
 * two device types and picks the first one within the configured signal strength. Local database
 * rows and preferences then decide whether that device gets a default serial write, a firmware
 * update (DFU), an event-data download or a deep-sleep command. Many outcomes end by calling
 * startScanning again. deviceConnectionLock stops a second device from being taken while one is in
 * progress, and isDFUProcessRunning and isNeedDeepSleep carry the chosen action from onDeviceFound
 * into the password and connection callbacks. onCreate must run first, because it builds the
 * handler, language and server API that later steps use.
 */
package com.melretia.fddfusync.gbrone.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.callback.VHCallback;
import com.melretia.fddfusync.gbrone.defaultserial.DefaultSerialNumber;
import com.melretia.fddfusync.gbrone.defaultserial.callback.DefaultSerialNumberCallback;
import com.melretia.fddfusync.gbrone.dfu.DFU;
import com.melretia.fddfusync.gbrone.dfu.callback.DFUCallback;
import com.melretia.fddfusync.gbrone.sdk.InsigmaSmartDevice;
import com.melretia.fddfusync.gbrone.sdk.SmartServerAPI;
import com.melretia.fddfusync.gbrone.sdk.callback.SmartCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringCallback;
import com.melretia.fddfusync.gbrone.utils.Common;
import com.zendeto.androidlelibrary.ble.BluetoothLeDeviceStore;
import com.zendeto.androidlelibrary.ble.BluetoothLeScanner;
import com.zendeto.androidlelibrary.ble.ScanType;
import com.zendeto.androidlelibrary.ble.ScannerCallback;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.ble.SmartDeviceModel;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.DateUtils;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.localization.Language;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepGBROne;
import com.zendeto.androidlelibrary.sqlite.SqLiteWhiteListDeviceModel;
import com.zendeto.androidlelibrary.sqlite.SqliteDFUStatus;
import com.zendeto.androidlelibrary.sqlite.SqliteDeviceDataDownloadStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the scanner, default-serial, smart-device and DFU callback interfaces, so every
 * asynchronous result from those helpers comes back into this one object, and the shared flags
 * below are what link one callback step to the next.
 */
public class ScanningProcessUtils implements ScannerCallback, DefaultSerialNumberCallback, SmartCallback, DFUCallback {

    /**
     * Tag passed to PowerManager when the partial wake lock is created.
     */
    private static final String WAKELOCK_TAG = "WakeLock:" + ScanningProcessUtils.class.getSimpleName();
    /**
     * Created lazily by initWakeLock and recreated by getWakeLock whenever it is null.
     */
    private PowerManager.WakeLock mWakeLock = null;

    public static final String ACTION_START_SCAN = "fddfusync.Action.Scan.Start";
    public static final String ACTION_STOP_SCAN = "fddfusync.Action.Scan.Stop";
    public static final String ACTION_STOP_START_SCAN = "fddfusync.Action.Scan.Stop.Start";

    /**
     * Replaced on every startScanning call; stopScan destroys it and sets it to null, so null
     * means no scan is active.
     */
    private BluetoothLeScanner scanner;
    /**
     * Only set for the device whose MAC and serial both match the Common defaults; it is destroyed
     * after a command success or failure, in reset and in onDestroy.
     */
    private DefaultSerialNumber defaultSerialNumber;
    /**
     * Connection helper used for data download and deep sleep; destroyInsigmaDevice tears it down
     * before most replacements.
     */
    private InsigmaSmartDevice insigmaSmartDevice;

    private Language language;
    private SmartServerAPI smartServerAPI;
    /**
     * The owning service, which also serves as the Context for preferences, SQLite tables and
     * system services.
     */
    private UploadDataService uploadDataService;
    private static final String TAG = ScanningProcessUtils.class.getName();
    /**
     * Bound to the service's main looper in onCreate; onDestroy removes all of its pending
     * callbacks and messages.
     */
    public Handler mHandler;
    /**
     * Set in onCreate and cleared in onDestroy; a second onCreate while it is true only logs.
     */
    private boolean isVHRunning = false;
    /**
     * When true, onDeviceConnected sends the deep-sleep command instead of starting a download.
     */
    private boolean isNeedDeepSleep = false;
    /**
     * When true, parsePasswordDetails starts a firmware update instead of connecting the download
     * helper.
     */
    private boolean isDFUProcessRunning = false;
    /**
     * Once true, onDeviceFound ignores every further scan result until a finish, failure,
     * disconnect or reset clears it again.
     */
    private boolean deviceConnectionLock = false;

    /**
     * Optional UI listener; every use is null-checked, so the cycle still runs without one.
     */
    private VHCallback vhCallback = null;

    /**
     * Only stores the service; all setup waits until onCreate.
     */
    public ScanningProcessUtils(UploadDataService mService) {
        this.uploadDataService = mService;
    }

    public void setVHCallback(VHCallback vhCallback) {
        this.vhCallback = vhCallback;
    }

    /**
     * The service itself is returned, because a Service is a Context.
     */
    private Context getApplicationContext() {
        return getService();
    }

    private UploadDataService getService() {
        return this.uploadDataService;
    }

    /**
     * Sets isVHRunning before any other setup, so a repeated call during startup takes the else
     * branch. Language, handler and smartServerAPI are created before onStartCommand, because
     * downloadPasswordDetails skips the server call when smartServerAPI is null. Exceptions are
     * logged and not rethrown.
     */
    public void onCreate() {
        try {
            MyBugfender.Log.d(TAG, "onCreate", 3);
            if (!isVHRunning()) {
                isVHRunning = true;
                initWakeLock();
                language = Language.getInstance();
                mHandler = new Handler(getService().getMainLooper());
                smartServerAPI = new SmartServerAPI(getApplicationContext());
                onStartCommand();
            } else {
                MyBugfender.Log.d(TAG, "onCreate Scanning Already Running", 3);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }


    /**
     * Acquires the wake lock only when Utils.isMarshmallowAndOnwardOS is false. When called from
     * onCreate, isVHRunning is already true, so the scan starts and the onDestroy branch is not
     * reached from that path.
     */
    private void onStartCommand() {
        try {
            if (!Utils.isMarshmallowAndOnwardOS())
                acquireWakeLock();
            if (isVHRunning()) {
                MyBugfender.Log.d(TAG, "onStartCommand isVHRunning :" + isVHRunning(), 3);
                startScanning("onStartCommand");
            }else{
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

    private void initWakeLock() {
        MyBugfender.Log.d(TAG, "initWakeLock", 4);
        // A partial wake lock keeps the CPU running while the screen is off.
        mWakeLock = ((PowerManager) getService().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    }

    /**
     * Rebuilds the lock if it was never created, so acquire and release never see a null field.
     */
    private PowerManager.WakeLock getWakeLock() {
        if (mWakeLock == null) {
            initWakeLock();
        }
        return mWakeLock;
    }

    /**
     * Android wake locks are reference-counted by default, so acquiring only when not held keeps a
     * single release enough to free the lock. Any Throwable is swallowed.
     */
    private void acquireWakeLock() {
        MyBugfender.Log.d(TAG, "go for acquireWakeLock", 4);
        try {
            if (getWakeLock() != null) {
                if (getWakeLock().isHeld()) {
                    MyBugfender.Log.d(TAG, "WakeLock is Held", 4);
                } else {
                    getWakeLock().acquire();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Releases only when held, because releasing an unheld reference-counted wake lock throws a
     * RuntimeException.
     */
    private void releaseWakeLock() {
        MyBugfender.Log.d(TAG, "go for releaseWakeLock", 4);
        try {
            if (getWakeLock() != null && getWakeLock().isHeld()) {
                getWakeLock().release();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the per-attempt flags and drops the reference to the default-serial helper without
     * calling its onDestroy; the download helper and the dfu object are left as they are.
     */
    private void reset() {
        defaultSerialNumber = null;
        deviceConnectionLock = false;
        isNeedDeepSleep = false;
        isDFUProcessRunning = false;
    }

    /**
     * Each call clears the attempt state and destroys any running scanner before it decides
     * anything. With network access and no pending re-login it starts a new scan. When a re-login
     * is required it reports an expired session, and otherwise it reports lost connectivity; in
     * those two cases no scanner is left running.
     */
    private void startScanning(String fromMethod) {
        MyBugfender.Log.d(TAG, "startScanning: fromMethod => " + fromMethod, 4);
        reset();
        stopScan();

        // Network availability is checked first, so a device that is offline and also needs a
        // re-login gets onSessionExpired from the else-if branch.
        if (Utils.isNetworkAvailable(getApplicationContext()) && !SPreferences.getIsUnauthorizedLoginRequired(getApplicationContext())) {
            if (vhCallback != null) {
                vhCallback.onDeviceFound(null, Common.SCANNING);
            }
            // A fresh scanner is built on each call with this object as its ScannerCallback, so
            // results arrive in onDeviceFound, onScanFinished and onScanFailed.
            scanner = new BluetoothLeScanner(TAG, ScanningProcessUtils.this, getService().getApplicationContext(), false, false, true, false);
            // Scan for 5 minutes
            scanner.startScanDevice(Common.SCANNING_TIME, true, ScanType.SmartDevices);
        } else if (SPreferences.getIsUnauthorizedLoginRequired(getApplicationContext())) {
            if (vhCallback != null) {
                vhCallback.onSessionExpired();
            }
        } else {
            if (vhCallback != null) {
                vhCallback.onInternetConnectivityChanged();
            }
        }
    }

    // Whether the scanner is currently scanning
    public boolean isScanning() {
        // stopScan sets the scanner to null, so this returns false right after any stop, whatever
        // state the scanner object was in.
        return scanner != null && scanner.isScanning();
    }

    /**
     * Synchronized so that checking and setting deviceConnectionLock cannot interleave between two
     * scan results. Devices are filtered by type, preference and signal strength. A match on the
     * default MAC and serial goes to the default-serial write. Any other in-range device goes down
     * the DFU, download or deep-sleep branches, guided by the stored deep-sleep status, retry
     * count and DFU success rows for its MAC.
     */
    @Override
    public synchronized void onDeviceFound(
            final BluetoothLeScanner scannerObj,
            BluetoothLeDeviceStore mDeviceStore,
            final SmartDevice device,
            Context mContext,
            boolean enablePrefixThirdPartyBLE,
            SmartDeviceModel mdlSmartDevice) {
        try {
            MyBugfender.Log.e(TAG, "Start deviceConnectionLock => " + deviceConnectionLock + " Mac => " + device.getAddress() + " RSSI => " + device.getRssi(), 4);
            // A null device store skips all handling, just as an active lock does; only the two
            // log lines run.
            if (!deviceConnectionLock && mDeviceStore != null) {
                //Device other than GBR1 or FFMB received during scanning
                if (device.getSmartDeviceType() != SmartDeviceType.SollatekGBR1 && device.getSmartDeviceType() != SmartDeviceType.SollatekFFMB) {
                    return;
                }
                //Faulty GBR1 devices
                if (!SPreferences.isFaultyGBR1(mContext) && device.getSmartDeviceType() == SmartDeviceType.SollatekGBR1) {
                    return;
                }
                //Faulty FFMB devices
                if (!SPreferences.isFaultyFFMB(mContext) && device.getSmartDeviceType() == SmartDeviceType.SollatekFFMB) {
                    return;
                }
                // Each device that passes the type filters is reported as SCANNING before the
                // signal-strength test, so the UI can list devices that are never connected.
                if (vhCallback != null) {
                    vhCallback.onDeviceFound(device, Common.SCANNING);
                }
                //device which less than config rssi value and match with given MAC Address
                if (Math.abs(device.getRssi()) <= Math.abs(SPreferences.getConfigRSSI(getApplicationContext())) && device.getAddress().equalsIgnoreCase(Common.defaultMacAddress) && device.getSerialNumber().equalsIgnoreCase(Common.defaultSerialNumber)) {
                    MyBugfender.Log.e(TAG, "deviceConnectionLock DSN => " + deviceConnectionLock, 4);
                    // The lock is set and the scan destroyed before the connection starts, so no
                    // other result can begin a second attempt.
                    deviceConnectionLock = true;
                    stopScan();
                    destroyDefaultSerialNumberObject();
                    defaultSerialNumber = new DefaultSerialNumber(getApplicationContext(), this);
                    defaultSerialNumber.connectSmartDevice(device);
                } else if (Math.abs(device.getRssi()) <= Math.abs(SPreferences.getConfigRSSI(getApplicationContext()))) {
                    if (SPreferences.isDFUEnable(getApplicationContext())) {
                        // Only the first row for the MAC is read. If no row exists, the status
                        // stays 0, which counts as not in deep sleep.
                        List<SqLiteDeepSleepGBROne> deepSleepList = new SqLiteDeepSleepGBROne().load(getApplicationContext(), "DeviceMAC = ?", new String[]{device.getAddress()});
                        long deepSleepStatus = 0;
                        // If the load returns null, nothing further happens for this device and
                        // the lock stays false.
                        if (deepSleepList != null) {
                            if (deepSleepList.size() > 0) {
                                deepSleepStatus = deepSleepList.get(0).getStatus();
                                MyBugfender.Log.d(TAG, "Mac => " + deepSleepList.get(0).getDeviceMac() + " Deep Sleep Status => " + deepSleepStatus, 4);
                            }

                            // A device whose first row has status 1 is passed over, and the scan
                            // continues.
                            if (deepSleepStatus != 1) {
                                int retryCount = 0;
                                List<SqliteDeviceDataDownloadStatus> retryListCount = new SqliteDeviceDataDownloadStatus().load(getApplicationContext(), "deviceMAC = ?", new String[]{device.getAddress()});
                                if (retryListCount != null && retryListCount.size() > 0) {
                                    retryCount = retryListCount.get(0).getRetryAttempts();
                                }

                                // Retry counts of 0 and 1 proceed; saveDataDownloadStatus adds one
                                // per failed attempt, so a device is left out of this path after
                                // two failures.
                                if (retryCount < 2) {
                                    List<SqliteDFUStatus> dfuStatusList = new SqliteDFUStatus().load(getApplicationContext(), "deviceMAC = ?", new String[]{device.getAddress()});
                                    // A firmware update is needed when there is no status row, the
                                    // list is empty, or the first row is not marked successful.
                                    if (dfuStatusList == null || dfuStatusList.size() <= 0 || !dfuStatusList.get(0).isSuccess()) {
                                        isDFUProcessRunning = true;
                                        // Stamps the attempt start so that getFinishCallback can
                                        // measure how long ago the attempt began.
                                        SPreferences.setDefaultSerialTimeStamp(mContext, System.currentTimeMillis());
                                        stopScan();
                                        MyBugfender.Log.e(TAG, "deviceConnectionLock DD => " + deviceConnectionLock, 4);
                                        deviceConnectionLock = true;
                                        // With isDFUProcessRunning true, the password lookup ends
                                        // in startDFUProcess rather than a plain connection.
                                        downloadPasswordDetails(device);
                                    } else {
                                        //DFU already successful
                                        if (SPreferences.getDataDownloadPermissionOrNot(getApplicationContext())) {
                                            isDFUProcessRunning = false;
                                            deviceConnectionLock = true;
                                            if (device.isEventDataAvailable()) {
                                                stopScan();
                                                destroyInsigmaDevice();
                                                // Created before the password lookup, so
                                                // parsePasswordDetails finds a helper to connect
                                                // once it has the password.
                                                insigmaSmartDevice = new InsigmaSmartDevice(getApplicationContext(), device, "", ScanningProcessUtils.this);
                                                downloadPasswordDetails(device);
                                            } else {
                                                MyBugfender.Log.e(TAG, "deviceConnectionLock DS => " + deviceConnectionLock, 4);
                                                deviceConnectionLock = true;
                                                isNeedDeepSleep = true;
                                                setDeviceInDeepSleep(device);
                                                Log.d(TAG, "onDeviceFound: User does not have the permission to DFU");
                                            }
                                        } else {
                                            MyBugfender.Log.e(TAG, "deviceConnectionLock DS => " + deviceConnectionLock, 4);
                                            deviceConnectionLock = true;
                                            isNeedDeepSleep = true;
                                            setDeviceInDeepSleep(device);
                                            MyBugfender.Log.d(TAG, "onDeviceFound: User does not have the permission to DFU");
                                        }
                                    }
                                } else {
                                    // The retry limit has been reached, so this result is only
                                    // logged; the lock stays false and scanning goes on.
                                    Log.d(TAG, "Connection retry count DFU => " + retryCount + " Mac => " + device.getAddress() + " Name => " + device.getName());
                                }
                            }
                        }
                    } else {
                        // DFU is disabled. Devices are only downloaded from or put to sleep, and
                        // the download permission decides which.
                        if (SPreferences.getDataDownloadPermissionOrNot(getApplicationContext())) {
                            int retryCount = 0;
                            List<SqliteDeviceDataDownloadStatus> retryListCount = new SqliteDeviceDataDownloadStatus().load(getApplicationContext(), "deviceMAC = ?", new String[]{device.getAddress()});
                            if (retryListCount != null && retryListCount.size() > 0) {
                                retryCount = retryListCount.get(0).getRetryAttempts();
                            }
                            // Here counts 0, 1 and 2 proceed, so this path allows one more attempt
                            // than the DFU branch above.
                            if (retryCount <= 2) {
                                SPreferences.setDefaultSerialTimeStamp(mContext, System.currentTimeMillis());
                                if (device.isEventDataAvailable()) {
                                    // Reads a password cached for this MAC. An empty value
                                    // triggers a server lookup, and a cached value lets the helper
                                    // connect at once without a network call.
                                    String devicePassword = Utils.getBLEPassword(getApplicationContext(), device.getAddress());
                                    stopScan();
                                    MyBugfender.Log.e(TAG, "deviceConnectionLock DD => " + deviceConnectionLock, 4);
                                    deviceConnectionLock = true;
                                    destroyInsigmaDevice();
                                    insigmaSmartDevice = new InsigmaSmartDevice(getApplicationContext(), device, "", ScanningProcessUtils.this);
                                    if (TextUtils.isEmpty(devicePassword)) {
                                        downloadPasswordDetails(device);
                                    } else {
                                        //If data available, user has permissions, and we have password in BLE cache then directly connect device
                                        insigmaSmartDevice.connectDevice(devicePassword);
                                    }
                                } else {
                                    // No event data is pending, so the device is only sent to
                                    // sleep; onDeviceConnected reads isNeedDeepSleep to choose the
                                    // sleep command.
                                    MyBugfender.Log.e(TAG, "deviceConnectionLock DS => " + deviceConnectionLock, 4);
                                    deviceConnectionLock = true;
                                    isNeedDeepSleep = true;
                                    setDeviceInDeepSleep(device);
                                    captureLogs("onDeviceFound: Data not available for device => " + device.getAddress());
                                }
                            } else {
                                captureLogs("Connection retry count => " + retryCount + " Mac => " + device.getAddress() + " Name => " + device.getName());
                            }
                        } else {
                            // Without download permission, every in-range device on this path is
                            // only put into deep sleep.
                            MyBugfender.Log.e(TAG, "deviceConnectionLock DS => " + deviceConnectionLock, 4);
                            deviceConnectionLock = true;
                            isNeedDeepSleep = true;
                            setDeviceInDeepSleep(device);
                            Log.d(TAG, "onDeviceFound: User does not have the permission to download the data");
                        }
                    }
                }
            }
            MyBugfender.Log.e(TAG, "End deviceConnectionLock => " + deviceConnectionLock + " Mac => " + device.getAddress() + " RSSI => " + device.getRssi(), 4);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * The scan window ended without a device being locked in. The UI is told it is COMPLETED and
     * the lock is cleared, but no new scan is started here.
     */
    @Override
    public void onScanFinished(BluetoothLeScanner scanObj, final BluetoothLeDeviceStore mDeviceStore, Context context, boolean enablePrefixThirdPartyBLE) {
        Log.d(TAG, "onScanFinished: ");
        if (vhCallback != null) {
            vhCallback.onDeviceFound(null, Common.COMPLETED);
        }
        deviceConnectionLock = false;
    }

    @Override
    public void onScanFailed(BluetoothLeScanner scanObj, BluetoothLeDeviceStore mDeviceStore, Context mContext, boolean EnablePrefixThirdPartyBLE, int error) {
        Log.d(TAG, "onScanFailed: " + BluetoothLeScanner.scanFailureToString(error));
        MyBugfender.Log.e(TAG, BluetoothLeScanner.scanFailureToString(error));
        if (error != BluetoothLeScanner.ERROR_BLUETOOTH_OFF) {
            if (vhCallback != null) {
                vhCallback.onBluetoothScanError(BluetoothLeScanner.scanFailureToString(error), true);
            }
        }
        deviceConnectionLock = false;
    }

    /**
     * Uses a retry gate of fewer than two attempts. Below it, the scan is stopped, a fresh helper
     * is built and the password is fetched, and isNeedDeepSleep (set by the caller) makes
     * onDeviceConnected send the sleep command. At or above the limit, the lock and the sleep flag
     * are cleared and the scan is left running.
     */
    private void setDeviceInDeepSleep(SmartDevice device) {
        try {
            int retrycount = 0;
            List<SqliteDeviceDataDownloadStatus> listRetryCount = new SqliteDeviceDataDownloadStatus().load(getApplicationContext(), "deviceMAC = ?", new String[]{device.getAddress()});
            if (listRetryCount != null && listRetryCount.size() > 0) {
                retrycount = listRetryCount.get(0).getRetryAttempts();
            }

            // Example: with two recorded attempts, the else branch runs and the device is not
            // connected again.
            if (retrycount < 2) {
                stopScan();
                if (insigmaSmartDevice != null) {
                    insigmaSmartDevice.onDestroy();
                    insigmaSmartDevice = null;
                }
                insigmaSmartDevice = new InsigmaSmartDevice(getApplicationContext(), device, "", this);
                downloadPasswordDetails(device);
            } else {
                deviceConnectionLock = false;
                isNeedDeepSleep = false;
                captureLogs("Connection retry count deep sleep => " + retrycount + " Mac => " + device.getAddress() + " Name => " + device.getName());
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Calls onDestroy on the helper before dropping it, so its connection is shut down first; a
     * null helper is a no-op.
     */
    private void destroyInsigmaDevice() {
        if (insigmaSmartDevice != null) {
            insigmaSmartDevice.onDestroy();
            insigmaSmartDevice = null;
        }
    }


    /**
     * Looks the device up on the server by its scanned address. On success the reply goes to
     * parsePasswordDetails. A server failure or missing network restarts the scan, and that
     * restart also clears the lock through reset.
     */
    private void downloadPasswordDetails(final SmartDevice device) {
        try {
            if (Utils.isNetworkAvailable(getApplicationContext())) {
                if (smartServerAPI != null) {
                    smartServerAPI.getDeviceByStaticMac(getApplicationContext(), device.getAddress(), "",
                            new WSStringCallback() {
                                @Override
                                public void onSuccess(HttpModel httpModel) {
                                    parsePasswordDetails(httpModel, device);
                                }

                                @Override
                                public void onFailure(String message, int statusCode, Exception exception) {
                                    // Runs on whatever thread SmartServerAPI uses for callbacks;
                                    // startScanning resets the attempt state before it scans
                                    // again.
                                    startScanning("downloadPasswordDetails => onFailure");
                                }
                            });
                }
            } else {
                startScanning("downloadPasswordDetails => Internet not available");
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Stores the server reply as a whitelist row, then reloads the row by the scanned address. The
     * device is connected, or its firmware updated, only if that reload finds a row. An
     * unsuccessful or empty reply, or no matching row, restarts the scan.
     */
    private void parsePasswordDetails(HttpModel httpModel, SmartDevice device) {
        if (httpModel != null) {
            try {
                if (httpModel.isSuccess()) {
                    if (!TextUtils.isEmpty(httpModel.getResponse())) {
                        Log.d(TAG, "parsePasswordDetails: Response received");
                        // optInt and optString return 0 and an empty string for missing keys, so a
                        // partial reply still saves a row with those defaults.
                        JSONObject data = new JSONObject(httpModel.getResponse());
                        SqLiteWhiteListDeviceModel mdl_white_list = new SqLiteWhiteListDeviceModel();
                        mdl_white_list.setSmartDeviceId(data.optInt("smartDeviceTypeId"));
                        mdl_white_list.setSerialNumber(data.optString("smartDeviceSN"));
                        mdl_white_list.setIBeaconUuid(data.optString("iBeaconUUID"));
                        mdl_white_list.setIBeaconUuid(data.optString("iBeaconUUID"));
                        mdl_white_list.setIBeaconMajor(data.optInt("iBeaconMajor"));
                        mdl_white_list.setIBeaconMinor(data.optInt("iBeaconMinor"));
                        mdl_white_list.setEddystoneUid(data.optString("eddystoneUIDInstance"));
                        mdl_white_list.setEddystoneNameSpace(data.optString("eddystoneUIDNamespace"));
                        mdl_white_list.setEddystoneURL(data.optString("eddystoneURL"));
                        // The row's MacAddress comes from actualMAC in the reply, and the reload
                        // below matches on the scanned address, so a reply whose actualMAC differs
                        // finds no new row.
                        mdl_white_list.setMacAddress(data.optString("actualMAC"));
                        mdl_white_list.setStaticMac(data.optString("staticMAC"));
                        mdl_white_list.setDefaultPassword(data.optString("defaultPassword"));
                        mdl_white_list.setPasswordGroup1(data.optString("passwordGroup1"));
                        mdl_white_list.setPasswordGroup2(data.optString("passwordGroup2"));
                        mdl_white_list.setPasswordGroup3(data.optString("passwordGroup3"));
                        mdl_white_list.setPasswordGroup4(data.optString("passwordGroup4"));
                        mdl_white_list.setPasswordGroup5(data.optString("passwordGroup5"));
                        mdl_white_list.setDoubleDoorStatus(data.optInt("isDoubleDoorSupported"));
                        mdl_white_list.save(getApplicationContext());

                        List<SqLiteWhiteListDeviceModel> whiteListDeviceModelList = new SqLiteWhiteListDeviceModel().load(getApplicationContext(), "MacAddress = ?", new String[]{device.getAddress()});
                        // Only the first matching row is used, both for the password and for the
                        // static MAC.
                        if (whiteListDeviceModelList != null && whiteListDeviceModelList.size() > 0) {
                            /*It means we connected device so showing connected device in the scanning list*/
                            if (vhCallback != null) {
                                vhCallback.onDeviceFound(device, Common.CONNECTING);
                            }
                            // Called again here, because this step can be reached from paths that
                            // had not stopped the scan, such as startDataDownloadProcess.
                            stopScan();

                            if (isDFUProcessRunning) {
                                if (vhCallback != null) {
                                    vhCallback.showDeviceDetail(device);
                                }
                                // The firmware update connects with the row's default password and
                                // targets the row's static MAC.
                                device.setPassword(whiteListDeviceModelList.get(0).getDefaultPassword());
                                startDFUProcess(device, whiteListDeviceModelList.get(0).getStaticMac());
                            } else {
                                // The helper was created by the onDeviceFound or
                                // startDataDownloadProcess branch that led here; if it is null,
                                // nothing connects.
                                if (insigmaSmartDevice != null) {
                                    insigmaSmartDevice.connectDevice(whiteListDeviceModelList.get(0).getDefaultPassword());
                                }
                            }
                        } else {
                            startScanning("parsePasswordDetails => Password not found in whitelist");
                        }
                    } else {
                        startScanning("parsePasswordDetails => Empty response");
                    }
                } else {
                    startScanning("parsePasswordDetails => Success False");
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Any earlier DFU object is destroyed before a new one is made, so only one update session
     * holds this callback at a time.
     */
    private void startDFUProcess(SmartDevice device, String staticMac) {
        try {
            if (dfu != null) {
                dfu.onDestroy();
                dfu = null;
            }
            dfu = new DFU(getApplicationContext(), this);
            dfu.setDFUMacAddress(staticMac);
            dfu.connect(device);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    private void destroyDFUObject() {
        if (dfu != null) {
            dfu.onDestroy();
            dfu = null;
        }
    }

    /**
     * Holds the single active DFU session; destroyDFUObject and onDestroy clear it.
     */
    private DFU dfu;

    /*Stop scan*/
    private void stopScan() {
        // The scanner is destroyed rather than paused, so startScanning always builds a new one.
        if (scanner != null) {
            scanner.onDestroy();
            scanner = null;
        }
    }

    /**
     * Progress messages are only logged.
     */
    @Override
    public void onMessageUpdate(SmartDevice smartDevice, String message) {
        captureLogs("onMessageUpdate: " + message);
    }

    /**
     * Failure and success are handled alike. Both unlock, destroy the default-serial helper and
     * let getFinishCallback decide between rescanning and reporting completion.
     */
    @Override
    public void onCommandFailure(SmartDevice smartDevice, String message) {
        captureLogs("onCommandFailure: " + message);
        deviceConnectionLock = false;
        destroyDefaultSerialNumberObject();
        getFinishCallback("onCommandFailure");
    }

    @Override
    public void onCommandSuccess(SmartDevice smartDevice, String message) {
        Log.d(TAG, "onCommandSuccess: " + message);
        deviceConnectionLock = false;
        destroyDefaultSerialNumberObject();
        getFinishCallback("onCommandSuccess");
    }

    /**
     * Reported with the flag false, unlike the scan and Bluetooth errors, which pass true.
     */
    @Override
    public void onGattError() {
        if (vhCallback != null) {
            vhCallback.onBluetoothScanError(language.get("GattError", "Detected Internal BLE HW error. Please restart your phone and Login again"), false);
        }
    }

    /**
     * Compares now with the attempt stamp using DateUtils.getMinutes. At 5 or more, the cycle
     * reports COMPLETED and stops. Below 5, it scans again. Example: a stamp taken 3 minutes
     * earlier gives 3, so the scan restarts.
     */
    private void getFinishCallback(String fromMethod) {
        long diffMinutes = DateUtils.getMinutes(System.currentTimeMillis(), SPreferences.getDefaultSerialTimeStamp(getApplicationContext()));
        MyBugfender.Log.d(TAG, "Difference Minutes => " + diffMinutes, 3);
        if (diffMinutes >= 5) {
            if (vhCallback != null) {
                vhCallback.onDeviceFound(null, Common.COMPLETED);
            }
            deviceConnectionLock = false;
        } else {
            startScanning(fromMethod);
        }
    }

    /**
     * Calls the helper's onDestroy before dropping it; a null helper is a no-op.
     */
    private void destroyDefaultSerialNumberObject() {
        if (defaultSerialNumber != null) {
            defaultSerialNumber.onDestroy();
            defaultSerialNumber = null;
        }
    }

    //Insigma Callbacks
    @Override
    public void onDeviceConnected(SmartDevice smartDevice) {
        sendDownloadUpdate(smartDevice, language.get("DeviceConnected", "Device Connected"));
        if (vhCallback != null) {
            vhCallback.onDeviceFound(smartDevice, Common.CONNECTED);
        }
        if (isNeedDeepSleep) {
            if (insigmaSmartDevice != null) {
                insigmaSmartDevice.setDeepSleep();
            }
        } else {
            if (insigmaSmartDevice != null) {
                if (insigmaSmartDevice.isEventDataAvailable()) {
                    sendDownloadUpdate(smartDevice, language.get("DataAvailable", "Data are available. Starting Downloading..."));
                    insigmaSmartDevice.downloadData();
                } else {
                    insigmaSmartDevice.restartDisconnect();
                }
            }
        }
    }

    /**
     * If the helper no longer reports a connection, the attempt is counted as a failed try for
     * this MAC. All per-attempt flags are then cleared, VH_START_ACTION is broadcast locally, and
     * scanning restarts.
     */
    @Override
    public void onDeviceDisconnected(SmartDevice smartDevice) {
        if (insigmaSmartDevice != null) {
            if (!insigmaSmartDevice.isConnectedOrNot()) {
                saveDataDownloadStatus(smartDevice);
            }
            destroyInsigmaDevice();
        }
        isNeedDeepSleep = false;
        deviceConnectionLock = false;
        isDFUProcessRunning = false;
        // Sent before the rescan, so receivers of the broadcast hear it even if startScanning then
        // reports a network or session problem.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(VHProcessUtils.VH_START_ACTION));
        startScanning("onDeviceDisconnected");
    }

    /**
     * A successful download is followed by a deep-sleep command. A failure adds one retry. An
     * eventCounter of -1 is treated as no records: the device is still sent to sleep and a
     * no-record status is shown, while other failures only report the error.
     */
    @Override
    public void onDataDownloaded(SmartDevice smartDevice, boolean successOrNot, ArrayList<BLETagModel> bleTagList, int eventCounter) {
        if (successOrNot) {
            sendDownloadUpdate(smartDevice, language.get("DownloadCompleted", "Data download completed for device ") + smartDevice.getAddress());
            if (insigmaSmartDevice != null) {
                insigmaSmartDevice.setDeepSleep();
            }
        } else {
            saveDataDownloadStatus(smartDevice);
            if (eventCounter == -1) {
                if (insigmaSmartDevice != null) {
                    insigmaSmartDevice.setDeepSleep();
                }
                sendDownloadUpdate(smartDevice, language.get("NoRecordAvailable", "No Record Available for device ") + smartDevice.getAddress());
            } else {
                sendDownloadUpdate(smartDevice, language.get("DownloadFailed", "Data download failed for device ") + smartDevice.getAddress());
            }
        }
    }

    /**
     * Upserts the status row for the device MAC and raises its retry count by one. Example: a row
     * at 1 becomes 2, which then blocks the DFU and deep-sleep paths (fewer than 2) but still
     * allows the download path (2 or fewer). The downloaded flag is always written as false here.
     */
    private void saveDataDownloadStatus(SmartDevice smartDevice) {
        if (smartDevice != null) {
            try {
                int retryAttempt = 0;
                List<SqliteDeviceDataDownloadStatus> dataDownloadStatuses = new SqliteDeviceDataDownloadStatus().load(getApplicationContext(), "deviceMAC = ?", new String[]{smartDevice.getAddress()});
                // A new row is used when none exists, so the first failure saves a count of 1.
                SqliteDeviceDataDownloadStatus dataDownloadStatus = new SqliteDeviceDataDownloadStatus();
                if (dataDownloadStatuses != null && dataDownloadStatuses.size() > 0) {
                    dataDownloadStatus = dataDownloadStatuses.get(0);
                    retryAttempt = dataDownloadStatus.getRetryAttempts();
                    MyBugfender.Log.d(TAG, "Retry Count " + dataDownloadStatus.getRetryAttempts() + " Mac " + dataDownloadStatus.getDeviceMac());
                }
                dataDownloadStatus.setDeviceMac(smartDevice.getAddress());
                dataDownloadStatus.setDeviceSN(smartDevice.getSerialNumber());
                dataDownloadStatus.setDownloaded(false);
                dataDownloadStatus.setRetryAttempts(retryAttempt + 1);
                dataDownloadStatus.save(getApplicationContext());
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * The percentage uses integer arithmetic with the multiplication done first. Example: 37 of
     * 120 gives 3700 / 120 = 30.
     */
    @Override
    public void onDataProgress(SmartDevice smartDevice, int currentValue, int totalValue) {
        String msg = language.get("DownloadingDataFor", "Downloading Data for ") + smartDevice.getAddress() + " => " + currentValue + " / " + totalValue;
        Log.d(TAG, msg);
        if (vhCallback != null) {
            vhCallback.onProgressUpdate(smartDevice, currentValue * 100 / totalValue);
            vhCallback.onStatusUpdate(smartDevice, msg);
        }
    }

    /**
     * The status text "Password Wrong" (matched without regard to case) counts as a failed attempt
     * instead of being shown; all other statuses go to the UI.
     */
    @Override
    public void onUpdate(SmartDevice smartDevice, String status) {
        if ("Password Wrong".equalsIgnoreCase(status)) {
            captureLogs("Password Wrong for Mac => " + (smartDevice != null ? smartDevice.getAddress() : ""));
            saveDataDownloadStatus(smartDevice);
        } else {
            sendDownloadUpdate(smartDevice, status);
        }
    }

    /**
     * These smart-device callbacks are accepted and ignored.
     */
    @Override
    public void onUpdateRssi(SmartDevice smartDevice, int rssi, int txPower, double distance, String macAddress) {

    }

    @Override
    public void onUpdateFirmwareNumber(SmartDevice smartDevice, String firmwareNumber) {

    }

    @Override
    public void onRemoteCommandsExecutionProcess(SmartDevice smartDevice, JSONObject jsonObject, int progress, int total) {

    }

    @Override
    public void onRemoteCommandsExecutionFinished(SmartDevice smartDevice, int statusCode, String message) {

    }

    /**
     * Runs after the deep-sleep command whether or not it took effect. The sleep flag is cleared,
     * the device is counted once, and the helper's restartDisconnect is called.
     */
    @Override
    public void onDisableDeepSleep(SmartDevice smartDevice, boolean isEnableDeepSleep) {
        isNeedDeepSleep = false;
        if (isEnableDeepSleep) {
            captureLogs("Device " + smartDevice.getAddress() + " put successfully into DeepSleep");
        } else {
            captureLogs("Device " + smartDevice.getAddress() + " failed to put into DeepSleep");
        }
        MyBugfender.Log.d(TAG, "Increase Counter from Deep Sleep", 4);
        increaseCounter();
        if (insigmaSmartDevice != null) {
            insigmaSmartDevice.restartDisconnect();
        }
    }

    /**
     * Upserts a deep-sleep log row for the device MAC. The status is written as 1 on success and 2
     * on failure, with the time in seconds. A static MAC is added when a whitelist row matches,
     * and an upload is then asked for through a local broadcast.
     */
    private void SaveDeepSleepLogs(SmartDevice smartDevice, boolean successOrNot, float fwversion) {
        if (smartDevice != null) {
            try {
                SqLiteDeepSleepDevices deepSleepDevice = new SqLiteDeepSleepDevices();
                List<SqLiteDeepSleepDevices> devicesList = new SqLiteDeepSleepDevices().load(getApplicationContext(), "DeviceMAC = ?", new String[]{smartDevice.getAddress()});
                if (devicesList.size() > 0)
                    deepSleepDevice = devicesList.get(0);

                // Deep Sleep should support static mac
                List<SqLiteWhiteListDeviceModel> list_whiteListData = new SqLiteWhiteListDeviceModel().
                        load(getApplicationContext(), "MacAddress = ?", new String[]{smartDevice.getAddress()});

                deepSleepDevice.setDeviceMac(smartDevice.getAddress().toUpperCase());
                // The serial passes through Utils.addLeadingZeros before it is stored, so the
                // stored form can differ from the raw serial logged below.
                deepSleepDevice.setDeviceSN(Utils.addLeadingZeros(smartDevice.getSerialNumber()));
                if (list_whiteListData != null) {
                    if (!list_whiteListData.isEmpty())
                        deepSleepDevice.setStaticMac(list_whiteListData.get(0).getStaticMac().toUpperCase());
                }
                deepSleepDevice.setStatus(successOrNot ? 1 : 2);
                deepSleepDevice.setRssi(smartDevice.getRssi());
                deepSleepDevice.setTimestamp(System.currentTimeMillis() / 1000);
                deepSleepDevice.setFWSuccess("DFU Disable");
                deepSleepDevice.setFwVersion(String.valueOf(fwversion));
                deepSleepDevice.save(getApplicationContext());

                MyBugfender.Log.i(TAG, "SaveDeepSleepLogs ->> MacAddress ->> " + smartDevice.getAddress() + " | Serial ->> " + smartDevice.getSerialNumber() + " | ModelSerial ->> "
                        + deepSleepDevice.getDeviceSN());

                Intent intentForDeepSleepStatusUpload = new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentForDeepSleepStatusUpload);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }


    @Override
    public void onLogUpdate(SmartDevice smartDevice, String update) {

    }

    /**
     * Failure reasons are only logged; other callbacks carry the recovery steps.
     */
    @Override
    public void onFailReason(SmartDevice smartDevice, String reason, boolean isInitError, boolean isConnectionFailed, boolean isFbError) {
        MyBugfender.Log.d(TAG, "onFailureReason => " + reason);
    }

    /**
     * Raises both the total and the session device counters by one and notifies the UI. Example: 4
     * and 1 become 5 and 2. Nothing is counted when no callback is set.
     */
    private void increaseCounter() {
        if (vhCallback != null) {
            int deviceCounter = SPreferences.getDeviceCounter(getApplicationContext());
            int sessionDeviceCounter = SPreferences.getSessionDeviceCounter(getApplicationContext());
            deviceCounter++;
            sessionDeviceCounter++;
            SPreferences.setDeviceCounter(getApplicationContext(), deviceCounter);
            SPreferences.setSessionDeviceCounter(getApplicationContext(), sessionDeviceCounter);
            MyBugfender.Log.d(TAG, String.format(Locale.ENGLISH, "Device Counter: %d Session Counter: %d", SPreferences.getDeviceCounter(getApplicationContext()), SPreferences.getSessionDeviceCounter(getApplicationContext())));
            vhCallback.deviceCounter();
        }
    }

    /**
     * Status text reaches the UI only when a callback is set, but it is logged either way.
     */
    private void sendDownloadUpdate(SmartDevice smartDevice, String status) {
        if (vhCallback != null) {
            vhCallback.onStatusUpdate(smartDevice, status);
        }
        MyBugfender.Log.d(TAG, "sendDownloadUpdate: " + status);
    }

    /**
     * Logs through MyBugfender with the same level value, 3, used for the other informational logs
     * in this class.
     */
    private void captureLogs(String msg) {
        MyBugfender.Log.d(TAG, msg, 3);
    }

    //DFU Callback
    @Override
    public void onDFUSuccess(SmartDevice smartDevice, String message) {
        if (vhCallback != null) {
            MyBugfender.Log.d(TAG, "onDFUSuccess => " + message);
            // The two flags are success true and file-missing false; onDFUFailure passes false,
            // false and onDFUFileMissing passes false, true.
            vhCallback.onDFUUpdates(smartDevice, message, true, false);
        }
        destroyDFUObject();
        isDFUProcessRunning = false;
        if (SPreferences.getDataDownloadPermissionOrNot(getApplicationContext())) {
            startDataDownloadProcess(smartDevice);
        } else {
            startScanning("onDFUSuccess");
        }
    }

    @Override
    public void onDFUProgress(SmartDevice smartDevice, int progress) {
        if (vhCallback != null) {
            vhCallback.onDFUProgress(smartDevice, progress);
        }
    }

    /**
     * Unlike success, failure does not stop the follow-up download, so a device can still be
     * downloaded after its update fails.
     */
    @Override
    public void onDFUFailure(final SmartDevice smartDevice, String errorMessage, String reason) {
        if (vhCallback != null) {
            MyBugfender.Log.d(TAG, "onDFUFailure => " + reason + " Message => " + errorMessage);
            vhCallback.onDFUUpdates(smartDevice, errorMessage, false, false);
        }
        destroyDFUObject();
        isDFUProcessRunning = false;
        if (SPreferences.getDataDownloadPermissionOrNot(getApplicationContext())) {
            startDataDownloadProcess(smartDevice);
        } else {
            startScanning("onDFUFailure");
        }
    }

    /**
     * Bluetooth errors reported by the DFU are passed on with the flag true.
     */
    @Override
    public void onBluetoothError(String errorMessage) {
        if (vhCallback != null) {
            vhCallback.onBluetoothScanError(errorMessage, true);
        }
    }

    @Override
    public void onDFUStatusUpdate(SmartDevice smartDevice, String message) {
        if (vhCallback != null) {
            MyBugfender.Log.d(TAG, "onDFUStatusUpdate => " + message);
            vhCallback.onDFUStatusUpdate(smartDevice, message);
        }
    }

    /**
     * Here the UI is told a file was missing, through the fourth flag, before the same follow-up
     * as success and failure runs.
     */
    @Override
    public void onDFUFileMissing(SmartDevice smartDevice, String errorMessage) {
        MyBugfender.Log.d(TAG, "onDFUFileMissing => " + errorMessage);
        if (vhCallback != null) {
            vhCallback.onDFUUpdates(smartDevice, errorMessage, false, true);
        }
        destroyDFUObject();
        isDFUProcessRunning = false;
        if (SPreferences.getDataDownloadPermissionOrNot(getApplicationContext())) {
            startDataDownloadProcess(smartDevice);
        } else {
            startScanning("onDFUFileMissing");
        }
    }

    @Override
    public void onFirmwareUpdate(SmartDevice device, String firmwareVersion) {
        if (vhCallback != null) {
            vhCallback.onFirmwareUpdate(device, firmwareVersion);
        }
    }

    /**
     * Called by the DFU side after an update, so devices finishing a firmware update are counted
     * through the same increaseCounter path as devices put to sleep.
     */
    @Override
    public void increaseDeviceCounter() {
        MyBugfender.Log.d(TAG, "increaseDeviceCounter Increase Counter After DFU", 4);
        increaseCounter();
    }

    /**
     * isDFUProcessRunning is already false here, so the password lookup ends in a plain connection
     * of the new helper. The helper is built from Utils.smartDeviceForDashboardActivity, while the
     * lookup uses the device passed in by the DFU callback. The lock stays set from onDeviceFound.
     */
    private void startDataDownloadProcess(SmartDevice smartDevice) {
        if (smartDevice != null) {
            try {
                insigmaSmartDevice = new InsigmaSmartDevice(getApplicationContext(), Utils.smartDeviceForDashboardActivity, "", this);
                downloadPasswordDetails(smartDevice);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Teardown clears the running flag so a later onCreate starts fresh. It releases the wake lock,
     * drops the device connections and removes every pending handler callback and message.
     */
    public void onDestroy() {
        // Flags are cleared before the helpers are destroyed, so any scan result delivered during
        // teardown finds the lock cleared and the cycle marked as not running.
        try {
            isNeedDeepSleep = false;
            deviceConnectionLock = false;
            isVHRunning = false;
            destroyDFUObject();
            releaseWakeLock();

            // The same steps as stopScan, done inline.
            if (scanner != null) {
                scanner.onDestroy();
                scanner = null;
            }

            destroyDefaultSerialNumberObject();
            destroyInsigmaDevice();

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            // An exception during teardown skips the remaining destroy steps of the first block;
            // only a failure while printing its trace is logged and returns early.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                MyBugfender.Log.e(TAG, e1);
                return;
            }
        }

        // Clears the running flag again outside the first try block.
        try {
            isVHRunning = false;

        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }
}
