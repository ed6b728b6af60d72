/*
 * Drives a firmware update of one BLE smart device from first connection to result. connect()
 * reads the device firmware through SmartDeviceManager, and onConnect compares it with the version
 * stored in SPreferences. When the device is behind, it is sent SET_DEVICE_IN_DFU and
 * disconnected. A scan then finds it under the DFU MAC address and the Nordic DFU service updates
 * it, after which the listener scans for the device at its own MAC so a fresh connect() checks the
 * result. dfuMode, retryAttempts and IsConnectedSingleTime carry state across these callbacks,
 * while runnables on a main-looper handler time out scans, transfers and commands; outcomes go to
 * DFUCallback and SQLite rows.
 */
package com.melretia.fddfusync.gbrone.dfu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.dfu.callback.DFUCallback;
import com.melretia.fddfusync.gbrone.utils.Common;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.zendeto.androidlelibrary.ble.BluetoothLeDeviceStore;
import com.zendeto.androidlelibrary.ble.BluetoothLeScanner;
import com.zendeto.androidlelibrary.ble.ScanType;
import com.zendeto.androidlelibrary.ble.ScannerCallback;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.ble.SmartDeviceCallback;
import com.zendeto.androidlelibrary.ble.SmartDeviceManager;
import com.zendeto.androidlelibrary.ble.SmartDeviceModel;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.localization.Language;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepGBROne;
import com.zendeto.androidlelibrary.sqlite.SqLiteWhiteListDeviceModel;
import com.zendeto.androidlelibrary.sqlite.SqliteDFUStatus;
import com.zendeto.androidlelibrary.sqlite.SqliteDeviceDataDownloadStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFU implements ScannerCallback, SmartDeviceCallback {

    private static final String TAG = "DFUProcess";
    /**
     * Upper bound for retryAttempts; onConnect, onDisconnect, onDfuAborted and onError all compare
     * against it.
     */
    private final int MAX_RETRY_COUNT = 2;
    /**
     * Firmware version read from the connected device in onConnect and used in failure messages
     * and deep-sleep rows; 0 before the first connect and again after onDestroy.
     */
    private float currentFW;
    /**
     * Target version parsed in connect() from the SPreferences value for the device type. Compared
     * as floats, so 2.5 against a device at 2.4 starts an update while 2.5 against 2.5 does not.
     */
    private float serverFW;
    /**
     * Watchdog for the DFU transfer, armed by startDfuUpdate and re-armed on each progress event.
     * When it fires, the listener is dropped and the transfer aborted before failure is reported,
     * so later DFU events no longer reach this object.
     */
    private final Runnable dfuConnectionTimeout = () -> {
        try {
            MyBugfender.Log.w(TAG, "dfuConnectionTimeout", 4);
            unregisterDFUProgressListener();
            abort();
            onDFUFailed("Device Scan Stop After " + 60000 + " Seconds Server FW : " + serverFW + " Smart Device FW : " + currentFW);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    };
    /**
     * Set in onConnect when the device is at or above serverFW; read when the deep-sleep reply
     * arrives to pick success or failure, and by SaveDeepSleepLogs for the FW result text. Only
     * onDestroy clears it.
     */
    private boolean isFWSuccess;
    /**
     * Handle to the running DFU service from startDfuUpdate; abort() works with it being null
     * before any update.
     */
    private DfuServiceController controller;
    private DFUCallback dfuCallback;
    private Context context;
    /**
     * APPLICATION while the device is being moved into DFU mode or updated, NONE otherwise.
     * onDisconnect only scans for the DFU address in APPLICATION, and onDfuCompleted ignores
     * completions once it is NONE.
     */
    private DFUMode dfuMode = DFUMode.NONE;
    /**
     * scanToConnect and scanDFUDevice only start a scan when this is non-null, so code that
     * destroys it must rebuild it with initScan or later scans are skipped.
     */
    private BluetoothLeScanner mScanner;
    private SmartDevice device;
    /**
     * Password of the device given to connect(); put back on the device object found after an
     * update so the reconnect uses the same password.
     */
    private String defaultPassword = "";
    /**
     * Firmware package path chosen in checkApplicationFirmwareFile and handed to the DFU service
     * once the device appears under its DFU address.
     */
    private String applicationFilePath = "";
    /**
     * Address the device advertises in DFU mode, set through setDFUMacAddress. onDeviceFound
     * matches it ignoring case, and SaveDFULogs stores it as the static MAC.
     */
    private String dfuMacAddress = "";
    /**
     * Normal address of the device; onDeviceFound uses it to recognise the device after a DFU, and
     * SaveDFULogs uses it as the row key.
     */
    private String deviceMac = "";
    private String deviceSN = "";
    /**
     * Set when onConnect finds the retry limit reached with older firmware; switches the
     * deep-sleep log message to the retry-limit text.
     */
    private boolean isRetryFinished;
    private Language language;

    /**
     * Incremented in onConnect and onDisconnect and not reset anywhere in this class, so the limit
     * covers all attempts made through one DFU instance.
     */
    private int retryAttempts = 0;
    private boolean IsConnectedSingleTime = false;

    /**
     * Owns the normal BLE connection: connect, firmware number, commands and disconnect. onDestroy
     * sets it to null, after which commands are not sent and replies are ignored.
     */
    private SmartDeviceManager smartDeviceManager;
    /**
     * Receives DFU service events between registerDFUProgressListener and
     * unregisterDFUProgressListener. Connection and disconnection events cancel the transfer
     * watchdog and progress events re-arm it; completion, abort and error tear the transfer down,
     * then scan for the device again or report failure.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
            Log.d(TAG, "onDeviceConnecting: ");
            // The watchdog armed in startDfuUpdate is cancelled once the service starts
            // connecting; the first progress event arms it again.
            removeDfuConnectionTimeoutCallback();
            updateStatusMessage(language.get("DFUConnecting", "Connecting..."));
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
            Log.d(TAG, "onDeviceConnected: ");
            updateStatusMessage(language.get("DFUDeviceConnected", "DFU device connected"));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
            Log.d(TAG, "onDfuProcessStarting: ");
            updateStatusMessage(language.get("DFUStarting", "Starting DFU..."));
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            Log.d(TAG, "onDfuProcessStarted: ");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);
            Log.d(TAG, "onEnablingDfuMode: ");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            // Cancel then post keeps a single pending watchdog, so it fires only when no progress
            // arrives for Common.DFU_CONNECTION_TIME_60 after the last event.
            removeDfuConnectionTimeoutCallback();
            Log.d(TAG, "onProgressChanged: ");
            mHandler.postDelayed(dfuConnectionTimeout, Common.DFU_CONNECTION_TIME_60);
            if (dfuCallback != null) {
                // Progress is reported against the device given to connect(), because connectORDFU
                // leaves this.device unchanged when it starts an update.
                dfuCallback.onDFUProgress(device, percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            Log.d(TAG, "onFirmwareValidating: ");
            updateStatusMessage(language.get("DFUValidating", "Validating..."));
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            Log.d(TAG, "onDeviceDisconnecting: ");
            removeDfuConnectionTimeoutCallback();
            updateStatusMessage(language.get("DFUDisconnecting", "Disconnecting..."));
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
            removeDfuConnectionTimeoutCallback();
            Log.d(TAG, "onDeviceDisconnected: ");
            updateStatusMessage(language.get("DFUDisconnecting", "Disconnecting..."));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            removeDfuConnectionTimeoutCallback();
            Log.d(TAG, "onDfuCompleted: ");
            // Only acts while an update is in progress; scanToConnect, onDfuAborted and onError
            // reset dfuMode, so a completion arriving after them starts no extra scan.
            if (dfuMode != DFUMode.NONE) {
                unregisterDFUProgressListener();
                // Tear-down comes before the rescan so no further events from this transfer reach
                // the listener while the device is being reconnected.
                abort();
                if (dfuMode == DFUMode.APPLICATION && dfuCallback != null) {
                    dfuCallback.onDFUStatusUpdate(device, language.get("CheckingFwUpdates", "Checking if firmware updated or not..."));
                }
                // scanToConnect resets dfuMode to NONE, so when onDeviceFound sees deviceMac it
                // reconnects and onConnect compares the new firmware with serverFW.
                scanToConnect();
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            MyBugfender.Log.d(TAG, "DFU process aborted. Server FW => " + serverFW + " CurrentFW => " + currentFW, 4);
            removeDfuConnectionTimeoutCallback();
            unregisterDFUProgressListener();
            abort();
            dfuMode = DFUMode.NONE;
            // Example: after two update attempts retryAttempts is 2, so an abort reports failure
            // instead of rescanning; at 1 it rescans and onConnect may start a second attempt.
            if (retryAttempts < MAX_RETRY_COUNT) {
                scanToConnect();
            } else {
                onDFUFailed("DFU process aborted. Server FW => " + serverFW + " CurrentFW => " + currentFW);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            MyBugfender.Log.d(TAG, "onError => " + deviceAddress + " error => " + error + " errorType => " + errorType + " message => " + message, 3);
            removeDfuConnectionTimeoutCallback();
            unregisterDFUProgressListener();
            abort();
            dfuMode = DFUMode.NONE;
            // Errors always rescan; only at the limit is a failed deep-sleep row written, and the
            // reconnect then takes onConnect's limit branch unless the firmware is now current.
            if (retryAttempts >= MAX_RETRY_COUNT) {
                SaveDeepSleepLogs(device, false, "DFU process error. Mac => " + deviceAddress + " error => " + error + " errorType => " + errorType + " message => " + message);
            }
            scanToConnect();
        }
    };

    /**
     * Builds the scanner and SmartDeviceManager with this object as the callback for both, and
     * sets the device connection timeout preference to 30 for the connections that follow.
     */
    public DFU(Context context, DFUCallback callback) {
        this.dfuCallback = callback;
        this.context = context;
        language = Language.getInstance();
        mScanner = new BluetoothLeScanner(TAG, this, context, false, false, true, false);
        SPreferences.setDeviceConnectionTimeout(context, 30);
        smartDeviceManager = new SmartDeviceManager(context, this, false);
    }

    /**
     * Status messages are reported against the current device, which is null until connect() runs.
     */
    private void updateStatusMessage(String message) {
        if (dfuCallback != null) {
            dfuCallback.onDFUStatusUpdate(device, message);
        }
    }

    /**
     * onDeviceFound compares scan results against this address to decide when to start the
     * transfer, so it has to be set before the device enters DFU mode.
     */
    public void setDFUMacAddress(String macAddress) {
        this.dfuMacAddress = macAddress;
        MyBugfender.Log.d(TAG, "Dfu Mac Address => " + macAddress);
    }

    /**
     * Starts one attempt: records the device's password, MAC and serial for later reconnects and
     * log rows, clears IsConnectedSingleTime, resolves serverFW for the device type and asks
     * SmartDeviceManager to connect. The result arrives in onConnect or onDisconnect. Any
     * exception, such as a stored version that doesn't parse as a float, is logged and no
     * connection is made.
     */
    public void connect(SmartDevice device) {
        try {
            IsConnectedSingleTime = false;
            defaultPassword = device.getPassword();
            deviceMac = device.getAddress();
            deviceSN = device.getSerialNumber();
            this.device = device;
            // Also published on the static Utils.smartDeviceForDashboardActivity for other code to
            // read.
            Utils.smartDeviceForDashboardActivity = device;
            updateStatusMessage(String.format("%s: %s", language.get("ConnectingTo", "Connecting To"), device.getAddress()));
            // A fresh attempt starts outside update mode, so a disconnect before onConnect won't
            // start a DFU scan.
            dfuMode = DFUMode.NONE;
            if (device != null) {
                serverFW = (device.getSmartDeviceType() == SmartDeviceType.SollatekFFMB)
                        ? Float.parseFloat(SPreferences.getFFMBFWVersion(context))
                        : Float.parseFloat(SPreferences.getGBR1FWVersion(context));
                SPreferences.setDeviceConnectionTimeout(context, 30);

                if (smartDeviceManager != null) {
                    smartDeviceManager.connect(device);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Built with the same arguments as in the constructor; the new scanner stays idle until
     * startScanDevice.
     */
    private void initScan() {
        mScanner = new BluetoothLeScanner(TAG, this, context, false, false, true, false);
    }

    /**
     * Called from onDeviceFound once a wanted address appears. It swaps the scanning scanner for
     * an idle one and cancels the scan and transfer timeouts, then either starts the update at the
     * DFU address or, in NONE mode, reconnects the device at its own MAC.
     */
    private void connectORDFU(DFUMode dfuMode, SmartDevice device) {
        try {
            if (mScanner != null) {
                mScanner.onDestroy();
                mScanner = null;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }

        initScan();

        if (mHandler != null) {
            removeDfuConnectionTimeoutCallback();
            mHandler.removeCallbacks(deviceScanTimeout);
        }

        // The field takes the mode of the address that was found, whatever mode the scan started
        // in.
        this.dfuMode = dfuMode;
        if (dfuMode == DFUMode.APPLICATION) {
            startDfuUpdate(device, applicationFilePath);
        } else if (this.dfuMode == DFUMode.NONE) {
            if (this.device != null) {
                // Only the device this instance was asked to connect is reconnected; any other
                // match is ignored.
                if (this.device.getAddress().trim().equals(device.getAddress())) {
                    MyBugfender.Log.w(TAG, "After DFU Device Available MACAddress : " + device.getAddress().trim(), 4);
                    this.device = device;
                    // connect() reads the password from the object it receives, so the found
                    // object is given the password saved by the first connect().
                    device.setPassword(defaultPassword);
                    connect(this.device);
                }
            }
        }
    }

    /**
     * Resets dfuMode and restarts a scan for normal and DFU advertisements with the scan timeout
     * armed. It does nothing when mScanner is null, for example after deviceScanTimeout or
     * onDestroy cleared it, and then no timeout is armed either.
     */
    private void scanToConnect() {
        MyBugfender.Log.w(TAG, "scanToConnect", 4);

        dfuMode = DFUMode.NONE;
        if (mScanner != null) {
            mScanner.onDestroy();
            mScanner = null;
            initScan();
            if (mHandler != null) {
                mHandler.postDelayed(deviceScanTimeout, Common.DFU_SCAN_TIME);
            }
            // ScanType.SmartAndDFUDevice is the only scan type onDeviceFound acts on.
            mScanner.startScanDevice(-1, true, ScanType.SmartAndDFUDevice);
        }
    }

    /**
     * Ends a scan that found neither address within Common.DFU_SCAN_TIME. The scanner is destroyed
     * and left null, so later scanToConnect and scanDFUDevice calls start nothing, and failure is
     * reported.
     */
    private final Runnable deviceScanTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                MyBugfender.Log.w(TAG, "deviceScanTimeout", 4);

                if (mScanner != null) {
                    mScanner.onDestroy();
                    mScanner = null;
                }
                onDFUFailed("Device Scan Stop After " + 60000 + " Seconds Server FW : " + serverFW + " Smart Device FW : " + currentFW);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    };


    /**
     * The error code goes to the callback as text; no timeout is cancelled here, so an armed
     * deviceScanTimeout still fires later.
     */
    @Override
    public void onScanFailed(BluetoothLeScanner scanner, BluetoothLeDeviceStore mDeviceStore, Context context, boolean EnableWellington, int errorCode) {
        if (dfuCallback != null) {
            dfuCallback.onBluetoothError(BluetoothLeScanner.scanFailureToString(errorCode));
        }
    }

    @Override
    public void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore mDeviceStore, Context context, boolean EnableWellington) {

    }

    /**
     * Routes scan results while both kinds of address are scanned: the DFU address starts the
     * transfer and the device's own MAC reconnects it. The DFU check runs first.
     */
    @Override
    public void onDeviceFound(BluetoothLeScanner scanner,
                              BluetoothLeDeviceStore mDeviceStore,
                              SmartDevice device,
                              Context context,
                              boolean EnableWellington,
                              SmartDeviceModel model) {
        try {
            if (device != null && mDeviceStore != null) {
                if (scanner.getScanType() == ScanType.SmartAndDFUDevice) {
                    String address = device.getAddress().trim();
                    Log.d(TAG, "onDeviceFound DFU Address => " + device.getAddress() + " Name => " + device.getName());
                    if (dfuMacAddress.equalsIgnoreCase(address)) {
                        connectORDFU(DFUMode.APPLICATION, device);
                    } else {
                        if (device.getAddress().equalsIgnoreCase(deviceMac)) {
                            connectORDFU(DFUMode.NONE, device);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Runs after each successful connection and picks the next step from retryAttempts and the
     * firmware comparison: start an update, treat the device as current, or stop at the limit.
     */
    @Override
    public void onConnect(SmartDevice device) {
        // retryAttempts counts update attempts and connect attempts that never reached onConnect.
        // With MAX_RETRY_COUNT 2: the first connect with older firmware sets it to 1, the second
        // to 2, and a third connect takes the else branch unless the device is now up to date.
        IsConnectedSingleTime = true;
        // Refreshed on every connection, so the reconnect after an update compares the new
        // firmware.
        currentFW = smartDeviceManager.getFirmwareNumberFloat();
        if (retryAttempts < MAX_RETRY_COUNT || serverFW <= currentFW) {
            if (dfuCallback != null) {
                dfuCallback.onFirmwareUpdate(device, smartDeviceManager.getFirmwareNumber());
            }
            updateStatusMessage(String.format("%s", language.get("CheckingFirmwareFiles", "Fetching Firmware details...")));
            MyBugfender.Log.d(TAG, "Cloud FW => " + serverFW + " Device FW => " + smartDeviceManager.getFirmwareNumberFloat() + " retryAttempts => " + retryAttempts);
            // A device at or above the server version counts as up to date, and isFWSuccess
            // records that for the report after deep sleep.
            if (serverFW > currentFW) {
                retryAttempts++;
                MyBugfender.Log.d(TAG, "DFU retry Count => " + retryAttempts, 3);
                checkApplicationFirmwareFile();
            } else {
                dfuMode = DFUMode.NONE;
                isFWSuccess = serverFW <= currentFW;
                // Without data download permission the device is put to deep sleep first, and the
                // outcome is reported only when the SET_DEEP_SLEEP reply reaches onCommandData.
                if (!SPreferences.getDataDownloadPermissionOrNot(context)) {
                    executeCommand(Commands.SET_DEEP_SLEEP, new byte[]{0});
                } else {
                    if (dfuCallback != null) {

                        dfuCallback.onDFUSuccess(device, language.get("DeviceAlreadyUpdatedFirmware", "Device has already updated firmware."));
                        // SaveDFULogs runs only when a callback is set, together with the success
                        // report.
                        SaveDFULogs();
                    }
                }
            }
        } else {
            // Marks the limit so the deep-sleep reply is logged with the retry-limit message.
            isRetryFinished = true;
            dfuMode = DFUMode.NONE;
            if (!SPreferences.getDataDownloadPermissionOrNot(context)) {
                executeCommand(Commands.SET_DEEP_SLEEP, new byte[]{0});
            } else {
                // With download permission the failure is reported at once and a restart is
                // requested.
                onDFUFailed("Max connection retry reached");
                restartDisconnect();
            }
        }
    }

    @Override
    public void onDisconnect(SmartDevice device) {
        // In update mode this disconnect follows a SET_DEVICE_IN_DFU reply with status 1, so the
        // scan for the DFU address starts here.
        if (dfuMode == DFUMode.APPLICATION) {
            scanDFUDevice();
        }

        // IsConnectedSingleTime is cleared in connect(). Still false here means the connect
        // attempt never reached onConnect; it is counted, so failing connects end in failure.
        if (!IsConnectedSingleTime) {
            if (retryAttempts < MAX_RETRY_COUNT) {
                retryAttempts++;
                scanToConnect();
            } else {
                onDFUFailed("Connection Failed. Not connected even single time Server FW : " + serverFW + " Smart Device FW : " + currentFW);
            }
        }
    }

    @Override
    public void onUpdateRssi(SmartDevice device, int rssi, int index, double distance, String rssiStr) {

    }

    @Override
    public void onData(SmartDevice device, Commands command, ArrayList<BLETagModel> listData, ByteArrayOutputStream rawData) {

    }

    @Override
    public void onDataProgress(SmartDevice device, int current, int total) {

    }

    @Override
    public void onImageDownloadCompleted(SmartDevice device, boolean isSuccess, ByteArrayOutputStream rawData) {

    }

    @Override
    public void onImageDownloadProgress(SmartDevice device, int progress, int totalCount) {

    }

    @Override
    public void onConnectStateChange(SmartDevice device, String state, Boolean is_reconnecting) {

    }

    /**
     * Handles replies to commands sent through executeCommand; only the first entry of data is
     * read.
     */
    @Override
    public void onCommandData(SmartDevice device, ArrayList<CommandDataModel> data, ByteArrayOutputStream rawData) {
        if (mHandler != null) {
            // The timeout removal is posted to the main looper, where executeCommand arms it, so
            // it is ordered after any command runnable already queued there.
            mHandler.post(() -> {
                mHandler.removeCallbacks(cancelCommand);
            });
        }

        // After onDestroy the manager is null and replies are ignored.
        if (smartDeviceManager == null) {
            return;
        }

        if (data != null && data.size() > 0) {
            CommandDataModel commandData = data.get(0);
            if (commandData.Command == Commands.SET_DEVICE_IN_DFU) {
                // Status 1 is treated as accepted. Disconnecting lets the device leave the normal
                // connection, and onDisconnect then scans for the DFU address. Any other status
                // restarts the device, as a timeout does, and the scan finds it at its own MAC.
                if (commandData.StatusId == 1) {
                    smartDeviceManager.disconnect(false);
                } else {
                    restartDisconnect();
                }
            } else if (commandData.Command == Commands.SET_DEEP_SLEEP) {
                // The device counter rises for every deep-sleep reply, successful or not.
                if (dfuCallback != null) {
                    dfuCallback.increaseDeviceCounter();
                }
                if (!isRetryFinished) {
                    // StatusId 1 counts as success; any other value is stored as failure.
                    SaveDeepSleepLogs(device, (commandData.StatusId == 1), (commandData.StatusId == 1 ? "Success" : "Failure"));
                } else {
                    SaveDeepSleepLogs(device, (commandData.StatusId == 1), "Maximum DFU retry reached.");
                }
                SaveGBRDeepSleepLog(device, commandData.StatusId == 1);
                // isFWSuccess from onConnect decides the reported outcome; the retry-limit branch
                // of onConnect doesn't set it.
                if (isFWSuccess) {
                    if (dfuCallback != null) {
                        dfuCallback.onDFUSuccess(device, language.get("DeviceAlreadyUpdatedFirmware", "Device has already updated firmware."));
                        SaveDFULogs();
                    }
                } else {
                    onDFUFailed("DFU Failed");
                }
                // Every deep-sleep reply ends with a restart request, which is sent only if the
                // device is still connected.
                restartDisconnect();
            }
        }
    }

    /**
     * Keeps one row per device MAC: an existing row is updated, otherwise a new one is created.
     * Status is 1 on success and 0 on failure.
     */
    private void SaveGBRDeepSleepLog(SmartDevice device, boolean isSuccess) {
        if (device != null) {
            SqLiteDeepSleepGBROne deepSleepDevice;
            try {
                SqLiteDeepSleepGBROne query = new SqLiteDeepSleepGBROne();
                List<SqLiteDeepSleepGBROne> listDeepSleepDevices = query.load(context, "DeviceMAC = ?", new String[]{device.getAddress()});
                deepSleepDevice = new SqLiteDeepSleepGBROne();
                if (listDeepSleepDevices != null && listDeepSleepDevices.size() > 0) {
                    deepSleepDevice = listDeepSleepDevices.get(0);
                }

                deepSleepDevice.setDeviceMac(device.getAddress());
                deepSleepDevice.setDeviceSN(device.getSerialNumber());
                deepSleepDevice.setStatus(!isSuccess ? 0 : 1);
                deepSleepDevice.save(context);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Messages are compared ignoring case; a wrong-password report writes a failed deep-sleep row
     * and counts one more download retry.
     */
    @Override
    public void onUpdate(SmartDevice device, String message) {
        if ("Password Wrong".equalsIgnoreCase(message)) {
            SaveDeepSleepLogs(device, false, "Password wrong.");
            saveDataDownloadStatus(device);
        }

        MyBugfender.Log.d(TAG, "onUpdate" + message, 4);
    }

    /**
     * Writes or updates the deep-sleep row for the device MAC, then sends the UploadDataService
     * deep-sleep upload action as a local broadcast. An exception is logged and skips the
     * broadcast.
     */
    private void SaveDeepSleepLogs(SmartDevice device, boolean isSuccess, String message) {
        if (device != null) {
            SqLiteDeepSleepDevices deepSleepDevice;
            try {
                SqLiteDeepSleepDevices query = new SqLiteDeepSleepDevices();
                deepSleepDevice = new SqLiteDeepSleepDevices();
                List<SqLiteDeepSleepDevices> listDeepSleepDevices = query.load(context, "DeviceMAC = ?", new String[]{device.getAddress()});
                if (listDeepSleepDevices.size() > 0) {
                    deepSleepDevice = listDeepSleepDevices.get(0);
                }

                // The static MAC comes from the whitelist row for the same address; without one,
                // an existing row keeps the static MAC it already had.
                List<SqLiteWhiteListDeviceModel> whiteListDevices = new SqLiteWhiteListDeviceModel().load(context, "MacAddress = ?", new String[]{device.getAddress()});

                deepSleepDevice.setDeviceMac(device.getAddress().toUpperCase());
                deepSleepDevice.setDeviceSN(Utils.addLeadingZeros(device.getSerialNumber()));
                if (whiteListDevices != null) {
                    if (!whiteListDevices.isEmpty()) {
                        deepSleepDevice.setStaticMac(whiteListDevices.get(0).getStaticMac().toUpperCase());
                    }
                }
                // Status 1 means success and 2 failure here, unlike the 0 and 1 of
                // SaveGBRDeepSleepLog.
                deepSleepDevice.setStatus(!isSuccess ? 2 : 1);
                deepSleepDevice.setRssi(device.getRssi());
                // Seconds, not milliseconds: 12345678 ms is stored as 12345.
                deepSleepDevice.setTimestamp(System.currentTimeMillis() / 1000);
                // The FW column holds "Success" whenever isFWSuccess is set, even if the
                // deep-sleep command failed; otherwise it holds the caller's message.
                deepSleepDevice.setFWSuccess(isFWSuccess ? "Success" : message);
                deepSleepDevice.setFwVersion(String.valueOf(currentFW));
                // Each save resets the upload flag, including on a row that already existed.
                deepSleepDevice.setUploaded(false);
                deepSleepDevice.save(context);

                MyBugfender.Log.i(TAG, "SaveDeepSleepLogs ->> MacAddress ->> " + device.getAddress() + " | Serial ->> " + device.getSerialNumber() + " | ModelSerial ->> " + deepSleepDevice.getDeviceSN());

                Intent intent = new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Starts the DFU service against the DFU address with the package at filePath. The listener is
     * registered and the watchdog armed before start, so the earliest events are received and a
     * stall from the very start is caught.
     */
    private void startDfuUpdate(SmartDevice smartDevice, String filePath) {
        MyBugfender.Log.d(TAG, "startDfuUpdate: firmwarePath => " + filePath, 4);
        // Retries inside the service are bounded by Common.DFU_CONNECTION_RETRY, separately from
        // retryAttempts.
        final DfuServiceInitiator initiator = new DfuServiceInitiator(smartDevice.getAddress())
                .setDeviceName(smartDevice.getName())
                .setDisableNotification(true)
                .setKeepBond(false)
                .setNumberOfRetries(Common.DFU_CONNECTION_RETRY);

        // Android 8 and later need a notification channel for the service, which the library
        // creates here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

        // %S upper-cases the name and address in the message.
        updateStatusMessage(String.format(language.get("DFUProcessStartDevice", "DFU Process for Serial : %S  MacAddress : %S"), smartDevice.getName(), smartDevice.getAddress().trim()));
        registerDFUProgressListener();
        if (mHandler != null) {
            mHandler.removeCallbacks(dfuConnectionTimeout);
            mHandler.postDelayed(dfuConnectionTimeout, Common.DFU_CONNECTION_TIME_60);
        }
        initiator.setPacketsReceiptNotificationsEnabled(true);
        // The file-path form of setZip is used, so the package is read from the path chosen in
        // checkApplicationFirmwareFile.
        initiator.setZip(null, filePath);
        controller = initiator.start(context, DfuService.class);
    }

    private void removeDfuConnectionTimeoutCallback() {
        if (mHandler != null) {
            mHandler.removeCallbacks(dfuConnectionTimeout);
        }
    }

    /**
     * Can be called repeatedly: it does nothing without a controller or when the transfer is
     * already aborted, and errors are only logged.
     */
    private void abort() {
        try {
            if (controller != null && !controller.isAborted()) {
                controller.abort();
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    private void registerDFUProgressListener() {
        try {
            DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Called from every tear-down path in this class; exceptions are only logged.
     */
    public void unregisterDFUProgressListener() {
        try {
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Records a successful DFU for deviceMac. The local retryAttempts shadows the field: an
     * existing row keeps its stored count and a new row gets 0, so the field's count is never
     * written.
     */
    private void SaveDFULogs() {
        try {
            SqliteDFUStatus query = new SqliteDFUStatus();
            List<SqliteDFUStatus> dfuStatusList = query.load(context, "deviceMAC = ?", new String[]{deviceMac});
            SqliteDFUStatus dfuStatus = new SqliteDFUStatus();
            int retryAttempts = 0;
            if (dfuStatusList != null) {
                if (dfuStatusList.size() > 0) {
                    dfuStatus = dfuStatusList.get(0);
                    retryAttempts = dfuStatus.getRetryAttempts();
                }
            }
            dfuStatus.setDeviceMac(deviceMac);
            dfuStatus.setDeviceSN(deviceSN);
            dfuStatus.setStaticMac(dfuMacAddress);
            dfuStatus.setRetryAttempts(retryAttempts);
            dfuStatus.setSuccess(true);
            dfuStatus.save(context);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Counts a failed download attempt per MAC: a stored count of 2 becomes 3, and a device
     * without a row starts at 1. The row is also marked not downloaded.
     */
    private void saveDataDownloadStatus(SmartDevice device) {
        if (device != null) {
            try {
                SqliteDeviceDataDownloadStatus query = new SqliteDeviceDataDownloadStatus();
                List<SqliteDeviceDataDownloadStatus> list = query.load(context, "deviceMAC = ?", new String[]{device.getAddress()});
                int retryCount = 0;
                SqliteDeviceDataDownloadStatus dataDownloadStatus = new SqliteDeviceDataDownloadStatus();
                if (list != null && list.size() > 0) {
                    dataDownloadStatus = list.get(0);
                    retryCount = dataDownloadStatus.getRetryAttempts();
                    MyBugfender.Log.d(TAG, "Retry Count " + dataDownloadStatus.getRetryAttempts() + " Mac " + dataDownloadStatus.getDeviceMac());
                }
                dataDownloadStatus.setDeviceMac(device.getAddress());
                dataDownloadStatus.setDeviceSN(device.getSerialNumber());
                dataDownloadStatus.setDownloaded(false);
                dataDownloadStatus.setRetryAttempts(retryCount + 1);
                dataDownloadStatus.save(context);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    }

    /**
     * Same steps as scanToConnect but leaves dfuMode alone, so the APPLICATION mode set in
     * checkApplicationFirmwareFile lasts until the DFU address is found. Nothing starts when
     * mScanner is null.
     */
    private void scanDFUDevice() {
        if (mScanner != null) {
            mScanner.onDestroy();
            mScanner = null;
            initScan();
            if (mHandler != null) {
                mHandler.postDelayed(deviceScanTimeout, Common.DFU_SCAN_TIME);
            }
            mScanner.startScanDevice(-1, true, ScanType.SmartAndDFUDevice);
        }
    }

    /**
     * Picks the package for the device type, then either asks the device to enter DFU mode or,
     * when the path is empty or the file is not on disk, requests a restart and reports the
     * missing file. It reads this.device, which connect() sets.
     */
    private void checkApplicationFirmwareFile() {
        if (device.getSmartDeviceType() == SmartDeviceType.SollatekFFMB) {
            applicationFilePath = SPreferences.getFFMBFilePath(context);
        } else {
            applicationFilePath = SPreferences.getGBR1FilePath(context);
        }

        Log.d(TAG, "checkApplicationFirmwareFile: => " + applicationFilePath);
        if (TextUtils.isEmpty(applicationFilePath) ||
                TextUtils.isEmpty(applicationFilePath) ||
                !new File(applicationFilePath).exists()) {
            dfuMode = DFUMode.NONE;
            restartDisconnect();
            firmwareFileMissing();
        } else {
            dfuMode = DFUMode.APPLICATION;
            // APPLICATION is set before the command so the disconnect that follows a status-1
            // reply starts the DFU scan in onDisconnect.
            executeCommand(Commands.SET_DEVICE_IN_DFU, null);
        }
    }

    /**
     * Both the deep-sleep row and the report are skipped when no callback is set.
     */
    private void firmwareFileMissing() {
        if (dfuCallback != null) {
            SaveDeepSleepLogs(device, false, "Firmware File missing");
            dfuCallback.onDFUFileMissing(device, language.get("FirmwareFileMissing", "Firmware file missing"));
        }
    }

    /**
     * Last command sent; only used to name the command in the timeout log.
     */
    private Commands mCurrentCommand = null;
    /**
     * All timeouts and command sends run on this main-looper handler, so those runnables execute
     * one at a time on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires 5000 ms after a command is sent unless onCommandData or restartDisconnect removes it,
     * and answers a missing reply by requesting a restart.
     */
    private final Runnable cancelCommand = () -> {
        try {
            Log.d(TAG, (mCurrentCommand == null) ? "cancelCommand" : (mCurrentCommand.toString() + ": Timed out"));
            restartDisconnect();
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    };


    /**
     * Posting with zero delay moves the send onto the main looper. Each send replaces the pending
     * timeout with a fresh 5000 ms one, so only the latest command is watched.
     */
    private synchronized void executeCommand(Commands command, byte[] param) {
        mHandler.postDelayed(() -> {
            mHandler.removeCallbacks(cancelCommand);
            mCurrentCommand = command;
            mHandler.postDelayed(cancelCommand, 5000);
            if (smartDeviceManager != null) {
                smartDeviceManager.sendCommand(command, param);
            }
        }, 0);
    }

    /**
     * Cancels any command timeout and asks a connected device to restart; when not connected
     * nothing is sent. The restart command arms cancelCommand again, so a connected device that
     * never answers is asked again every 5000 ms.
     */
    public synchronized void restartDisconnect() {
        MyBugfender.Log.d(TAG, "disconnect", 4);
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(cancelCommand);
            }

            if (smartDeviceManager != null) {
                if (smartDeviceManager.isConnected()) {
                    MyBugfender.Log.d(TAG, "restartDevice", 3);
                    executeCommand(Commands.RESTART_DEVICE, null);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Reports failure with a null device and a fixed user message, passing reason as the detail,
     * and stores reason in the deep-sleep row; both happen only when a callback is set.
     */
    private void onDFUFailed(String reason) {
        MyBugfender.Log.d(TAG, reason, 3);
        if (dfuCallback != null) {
            dfuCallback.onDFUFailure(null, language.get("DFUDeviceNotFound", "Unable to Connect the device"), reason);
            SaveDeepSleepLogs(device, false, reason);
        }
    }

    /**
     * Tears down what this instance started: DFU listener and transfer, firmware flags and
     * versions, scanner, the three handler runnables and the device manager. retryAttempts and
     * dfuMode keep their values.
     */
    public void onDestroy() {
        try {
            MyBugfender.Log.w(TAG, "onDestroy", 4);
            unregisterDFUProgressListener();
            abort();
            isFWSuccess = false;
            isRetryFinished = false;
            currentFW = 0;
            serverFW = 0;
            if (mScanner != null) {
                mScanner.onDestroy();
                mScanner = null;
            }

            if (mHandler != null) {
                mHandler.removeCallbacks(cancelCommand);
                mHandler.removeCallbacks(dfuConnectionTimeout);
                mHandler.removeCallbacks(deviceScanTimeout);
            }

            if (smartDeviceManager != null) {
                smartDeviceManager.onDestroy();
                smartDeviceManager = null;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }
}
