/*
 * Configures a newly connected BLE device with values fetched from a server, sending one command
 * at a time. connectSmartDevice starts the connection. onConnect checks firmware on the GBR1 type
 * and asks the device for its static MAC, which is looked up on the server to fill
 * defaultSerialModel. From there a step enum drives the run: executeNextStep sends the command for
 * currentStep, the reply arrives in onCommandData, which records a status and posts nextStep to
 * choose the following step, all on one main-looper Handler. After the clock step the chain ends
 * in a restart command, and onDisconnect saves the per-step statuses, reports to the callback and
 * clears state for the next device.
 */
package com.melretia.fddfusync.gbrone.defaultserial;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.defaultserial.callback.DefaultSerialNumberCallback;
import com.melretia.fddfusync.gbrone.sdk.SmartServerAPI;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringCallback;
import com.melretia.fddfusync.gbrone.sdk.model.DefaultSerialModel;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.melretia.fddfusync.gbrone.service.VHProcessUtils;
import com.google.gson.Gson;
import com.zendeto.androidlelibrary.ble.CommandData;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.ble.SmartDeviceCallback;
import com.zendeto.androidlelibrary.ble.SmartDeviceManager;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.ble.SmartDeviceUtils;
import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.localization.Language;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;
import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.reader.BinaryReader;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceCommand;
import com.zendeto.androidlelibrary.sqlite.SqliteCommandStatus;
import com.zendeto.androidlelibrary.sqlite.SqliteDeviceDataDownloadStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own SmartDeviceCallback, so every reply, update and disconnect from the manager made
 * in the constructor lands in this object. All progress lives in instance fields, so one object
 * drives one device at a time.
 */
public class DefaultSerialNumber implements SmartDeviceCallback {

    //All Configuration Status
    private SmartDevice smartDevice;
    /**
     * Released and set to null in onDestroy; most uses check for null first, so calls after
     * destruction mostly do nothing.
     */
    private SmartDeviceManager smartDeviceManager;
    /**
     * Receives progress text, the final success or failure, and GATT-error alerts; cleared by
     * resetStatusAndVariables, after which sendUpdate drops messages.
     */
    private DefaultSerialNumberCallback callback;
    private Language language;
    /**
     * Every step, the command timeout and each delayed send is posted here, so removeCallbacks on
     * this one handler can cancel any of them.
     */
    private Handler handler;
    private Context context;
    private SmartServerAPI smartServerAPI;
    private static final String TAG = "DefaultSerialNumber";
    /**
     * Step status codes as saved by saveConfigurationStatus: 0 means no reply was recorded, 1
     * success, 2 failure, and 3 not applicable (used for single-door devices and for password
     * groups on types other than FFMB).
     */
    private int IBeaconAndEddystoneFrameStatus;
    private int passwordToSetStatus;
    private int IBeaconUUIDStatus;
    private int IBeaconMajorMinorStatus;
    private int UIDInstanceAndNamespaceStatus;
    private int eddystoneURLStatus;
    private int clockSetStatus;
    /**
     * Only ever set to 3 in connectSmartDevice for single-door devices; multi-door devices keep 0
     * from the last reset.
     */
    private int doubleDoorStatus;
    private int passwordGroup1Status;
    private int passwordGroup2Status;
    private int passwordGroup3Status;
    private int passwordGroup4Status;
    private int passwordGroup5Status;
    /**
     * Set to 1 or 2 from a SET_DEEP_SLEEP reply and saved with the other statuses.
     */
    private int deepSleepStatus;
    /**
     * Only a successful SET_REAL_TIME_CLOCK reply sets this true; onDisconnect reads it to choose
     * between onCommandSuccess and onCommandFailure, then clears it.
     */
    private boolean isAllConfigurationDone = false;

    // Process Variables
    private enum ProcessStep {
        /**
         * Declaration order is not run order; only nextStep decides which step follows, e.g.
         * setRealTime runs after setEnergySaving or setBatteryModeTimeout, not after
         * setSerialNumber.
         */
        setMacAddress,
        setPassword,
        enableMultiPassword,
        setPasswordOne,
        setPasswordTwo,
        setPasswordThree,
        setPasswordFour,
        setPasswordFive,
        disableMultiPassword,
        setSerialNumber,
        setRealTime,
        setIBeaconAndEddystoneFrame,
        setIBeaconUUID,
        setIBeaconMajorMinor,
        setUIDInstanceNamespace,
        setEddystoneURL,
        setEnergySaving,
        setBatteryModeTimeout,
        setDeepSleep,
        /**
         * Both the start and the end state: reaching it inside nextStep ends the chain.
         */
        idle
    }

    /**
     * Written by parsePasswordDetails to start a run and by nextStep to advance; read by
     * executeNextStep to pick the command to send.
     */
    private DefaultSerialNumber.ProcessStep currentStep = DefaultSerialNumber.ProcessStep.idle;
    /**
     * Sends the command for currentStep and then waits for the device's reply; there is no case
     * for idle, so posting this at idle does nothing.
     */
    private Runnable executeNextStep = () -> {
        switch (currentStep){

            case setMacAddress:
                setMacAddress();
                break;
            case setPassword:
                setPassword();
                break;
            case enableMultiPassword:
                enableMultiPassword();
                break;
            case setPasswordOne:
                setPasswordGroup1();
                break;
            case setPasswordTwo:
                setPasswordGroup2();
                break;
            case setPasswordThree:
                setPasswordGroup3();
                break;
            case setPasswordFour:
                setPasswordGroup4();
                break;
            case setPasswordFive:
                setPasswordGroup5();
                break;
            case disableMultiPassword:
                disableMultiPassword();
                break;
            case setSerialNumber:
                setSerialNumber();
                break;
            case setIBeaconAndEddystoneFrame:
                setIBeaconAndEddystoneFrame();
                break;
            case setIBeaconUUID:
                setIBeaconUUID();
                break;
            case setIBeaconMajorMinor:
                setIBeaconMajorMinor();
                break;
            case setUIDInstanceNamespace:
                setUIDNamespaceInstance();
                break;
            case setEddystoneURL:
                setEddystoneURL();
                break;
            case setEnergySaving:
                setEnergySavingTime();
                break;
            case setBatteryModeTimeout:
                setBatteryModeTimeout();
                break;
            case setRealTime:
                setRealTime();
                break;
            case setDeepSleep:
                setDeepSleep();
                break;
        }
    };

    /**
     * Posted from reply handling and from steps that skip or fail softly; it moves currentStep one
     * place and posts executeNextStep, so each step runs only after the previous one has answered.
     */
    private Runnable nextStep = () -> {
        switch (currentStep){
            case idle:
                // A run normally starts in parsePasswordDetails, which sets setMacAddress itself
                // and posts executeNextStep rather than this runnable.
                currentStep = DefaultSerialNumber.ProcessStep.setMacAddress;
                break;
            case setMacAddress:
                currentStep = DefaultSerialNumber.ProcessStep.setPassword;
                break;
            case setPassword:
                // Only the FFMB type goes through enabling multi-password, the five password
                // groups and disabling it again; other types go straight to the serial number.
                if(smartDevice != null && smartDevice.getSmartDeviceType() == SmartDeviceType.SollatekFFMB){
                    currentStep = DefaultSerialNumber.ProcessStep.enableMultiPassword;
                }else {
                    currentStep = DefaultSerialNumber.ProcessStep.setSerialNumber;
                }
                break;
            case enableMultiPassword:
                 currentStep = DefaultSerialNumber.ProcessStep.setPasswordOne;
                 break;
            case setPasswordOne:
                currentStep = DefaultSerialNumber.ProcessStep.setPasswordTwo;
                break;
            case setPasswordTwo:
                currentStep = DefaultSerialNumber.ProcessStep.setPasswordThree;
                break;
            case setPasswordThree:
                currentStep = DefaultSerialNumber.ProcessStep.setPasswordFour;
                break;
            case setPasswordFour:
                currentStep = DefaultSerialNumber.ProcessStep.setPasswordFive;
                break;
            case setPasswordFive:
                currentStep = DefaultSerialNumber.ProcessStep.disableMultiPassword;
                break;
            case disableMultiPassword:
                currentStep = DefaultSerialNumber.ProcessStep.setSerialNumber;
                break;
            case setSerialNumber:
                currentStep = DefaultSerialNumber.ProcessStep.setIBeaconAndEddystoneFrame;
                break;
            case setIBeaconAndEddystoneFrame:
                currentStep = DefaultSerialNumber.ProcessStep.setIBeaconUUID;
                break;
            case setIBeaconUUID:
                currentStep = DefaultSerialNumber.ProcessStep.setIBeaconMajorMinor;
                break;
            case setIBeaconMajorMinor:
                currentStep = DefaultSerialNumber.ProcessStep.setUIDInstanceNamespace;
                break;
            case setUIDInstanceNamespace:
                currentStep = DefaultSerialNumber.ProcessStep.setEddystoneURL;
                break;
            case setEddystoneURL:
                currentStep = DefaultSerialNumber.ProcessStep.setEnergySaving;
                break;
            case setEnergySaving:
                // The FFMB type skips the battery-mode timeout; both paths then reach setRealTime.
                if(smartDevice != null && smartDevice.getSmartDeviceType() == SmartDeviceType.SollatekFFMB){
                    currentStep = DefaultSerialNumber.ProcessStep.setRealTime;
                }else {
                    currentStep = DefaultSerialNumber.ProcessStep.setBatteryModeTimeout;
                }
                break;
            case setBatteryModeTimeout:
                currentStep = DefaultSerialNumber.ProcessStep.setRealTime;
                break;
            case setRealTime:
            // Any step after the clock ends the run, so a clock failure that still posts nextStep
            // also lands on idle, but with isAllConfigurationDone left false.
            case setDeepSleep:
                currentStep = DefaultSerialNumber.ProcessStep.idle;
                break;
        }
        // The success text is sent whenever idle is reached; the real outcome is decided later in
        // onDisconnect from isAllConfigurationDone. The pending executeNextStep is dropped before
        // restartDisconnect sends the restart command.
        if(currentStep == DefaultSerialNumber.ProcessStep.idle) {
            sendUpdate(language.get("AllConfigSet", "All Configuration are set successfully."));
            handler.removeCallbacks(executeNextStep);
            restartDisconnect();
        }
        else {
            handler.post(executeNextStep);
        }
    };

    /**
     * Set only when a queued command actually fires in executeCommand, including the restart
     * command; cancelCommand uses it in its timeout text.
     */
    private Commands mCurrentCommand = null;
    /**
     * Stays null until the server lookup for the static MAC succeeds; each step reads its values
     * from it, and its getters throwing is handled by each step's catch block.
     */
    private DefaultSerialModel defaultSerialModel = null;
    /**
     * Builds the main-looper handler and a SmartDeviceManager that reports back to this object;
     * nothing connects until connectSmartDevice is called.
     */
    public DefaultSerialNumber(Context context, DefaultSerialNumberCallback callback) {
        this.context = context;
        this.callback = callback;
        this.language = Language.getInstance();
        this.handler = new Handler(Looper.getMainLooper());
        this.smartDeviceManager = new SmartDeviceManager(context, this, true);
        this.smartDeviceManager.setMaxAttempts(3);
        this.smartServerAPI = new SmartServerAPI(context);
    }

    /**
     * Armed for 5 seconds by executeCommand each time a command is sent, and removed when any
     * reply arrives, by restartDisconnect and by onDisconnect; if it fires, the command is
     * reported as timed out and the link is dropped.
     */
    private final Runnable cancelCommand = () -> {
        try {
            Log.e(TAG, "Cancel Command: ");
            sendUpdate(mCurrentCommand.toString() + ": Timed out");
            if (smartDeviceManager != null) {
                smartDeviceManager.disconnect(false);
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    };
    private Context getContext(){
        return context;
    }
    /**
     * A null device is ignored without any callback. Otherwise the step statuses keep whatever the
     * previous onDisconnect left, apart from the single-door value set here.
     */
    public void connectSmartDevice(SmartDevice device) {
        if (device != null) {
            try {
                smartDevice = device;
                if(!smartDevice.isMultiDoorEnable()){
                    doubleDoorStatus = 3; // Not Applicable in Case of single Door
                }
                // Password and multi-password flag are set on the device object before connect is
                // called, with the flag true only for the FFMB type.
                smartDevice.setPassword(GBRPassword.PWD_DEFAULT.getPassword());
                smartDevice.setIsMultiPasswordEnable(smartDevice.getSmartDeviceType() == SmartDeviceType.SollatekFFMB);
                sendUpdate(String.format("%s: %s", language.get("ConnectingTo", "Connecting To"), smartDevice.getAddress()));
                smartDeviceManager.connect(smartDevice);
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, "Failed on Connection Smart device => ", ex);
                if (callback != null) {
                    callback.onCommandFailure(device, "Failed on Connection Smart device");
                }
            }
        }
    }

    @Override
    public void onConnect(SmartDevice device) {
        // On the GBR1 type the firmware must be above 1.27: 1.28 proceeds to the static MAC
        // request, while 1.27 exactly goes to restartDisconnect, so onDisconnect later reports
        // failure. Other types skip the check; for GBR1 with no manager nothing happens.
        smartDevice = device;
        if (smartDevice.getSmartDeviceType() == SmartDeviceType.SollatekGBR1){
            if (smartDeviceManager != null) {
                if (smartDeviceManager.getFirmwareNumberFloat() > 1.27f) {
                    sendUpdate(language.get("Connected", "Connected"));
                    getStaticMacAddress();
                }
                else{
                    MyBugfender.Log.d(TAG, "Device => " + device.getAddress() +  " Device SN => " + device.getSerialNumber() + " has firmware below 1.27");
                    restartDisconnect();
                }
            }
        }else {
            sendUpdate(language.get("Connected", "Connected"));
            getStaticMacAddress();
        }
    }

    @Override
    public void onDisconnect(SmartDevice device) {
        try {
            // Past 10 GATT errors only onGattError is called: pending callbacks are not removed,
            // statuses are not cleared and the cloud-upload broadcast is not sent.
            if(SPreferences.getGattErrorCount(context) > 10){
                if (callback != null) {
                    callback.onGattError();
                }
            } else{
                // With a null device the outcome report and the status reset are skipped, but the
                // cloud-upload broadcast is still sent.
                if (device != null) {
                    if (handler != null) {
                        // Clearing the timeout and both step runnables keeps anything queued for
                        // this device from firing against the next connection.
                        handler.removeCallbacks(cancelCommand);
                        handler.removeCallbacks(nextStep);
                        handler.removeCallbacks(executeNextStep);
                    }
                    // if all configuration are done successfully
                    if (isAllConfigurationDone) {
                        // inserting configuration status to db
                        saveConfigurationStatus(device);
                        // Saving runs before the success callback, so the status row already
                        // exists when the caller is notified.
                        if (callback != null) {
                            callback.onCommandSuccess(device, "All configuration are set");
                        }
                    }
                    // some step of the configuration process failed
                    else {
                        if (callback != null) {
                            callback.onCommandFailure(device, "Fail to set configuration.");
                        }
                    }
                    // Cleared so the next device counts as failed until its own clock step
                    // succeeds, and starts with no step results of this one.
                    isAllConfigurationDone = false;
                    IBeaconAndEddystoneFrameStatus = passwordToSetStatus = IBeaconUUIDStatus = IBeaconMajorMinorStatus = 0;
                    UIDInstanceAndNamespaceStatus = eddystoneURLStatus = clockSetStatus = doubleDoorStatus = deepSleepStatus = 0;
                    passwordGroup1Status = passwordGroup2Status = passwordGroup3Status = passwordGroup4Status = passwordGroup5Status = 0;
                }
                // not in any operation now, trigger the cloud upload again
                Intent intentForCloudUpload = new Intent(VHProcessUtils.VH_START_ACTION);
                // Sent on every normal disconnect, whatever the result, because configuration no
                // longer occupies the BLE link.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentForCloudUpload);
            }
        } catch (Exception ex) {
            // If an exception is thrown before the reset, the status fields and the flag keep
            // their values into the next connection.
            MyBugfender.Log.e(TAG, "onDisconnect => ", ex);
            if (callback != null) {
                callback.onCommandFailure(device, "Fail to set configuration.");
            }
        }
    }

    /**
     * For saving all configuration status into sqlite
     */
    private void saveConfigurationStatus(SmartDevice device) {
        try {
            //Declare commandStatus object of SqliteCommandStatus
            SqliteCommandStatus commandStatus = new SqliteCommandStatus();

            //Setting MacAddress to commandStatus object
            commandStatus.setActualMAC(defaultSerialModel.getActualMAC().toUpperCase());
            // If defaultSerialModel is null, the first getter here throws and the catch only logs,
            // so neither the row nor the upload broadcast goes out; a run that set
            // isAllConfigurationDone always loaded the model first.
            commandStatus.setStaticMAC(defaultSerialModel.getStaticMAC().toUpperCase());
            commandStatus.setDeviceSN(Utils.addLeadingZeros(defaultSerialModel.getSmartDeviceSN()));

            // The one command sent by setIBeaconAndEddystoneFrame enables all frames, so its
            // status fills the iBeacon, UID and URL frame columns alike.
            commandStatus.setiBeaconFrame(IBeaconAndEddystoneFrameStatus);
            commandStatus.setiBeaconUUID(IBeaconUUIDStatus);
            commandStatus.setMajorMinor(IBeaconMajorMinorStatus);
            commandStatus.setUidFrame(IBeaconAndEddystoneFrameStatus);
            commandStatus.setUidNamespaceInstance(UIDInstanceAndNamespaceStatus);
            commandStatus.setUrlFrame(IBeaconAndEddystoneFrameStatus);
            commandStatus.setClockSet(clockSetStatus);
            commandStatus.setEddystoneURL(eddystoneURLStatus);
            commandStatus.setDoubleDoorStatus(doubleDoorStatus);
            commandStatus.setDeepSleepStatus(deepSleepStatus);
            // The restart status is written as 1 whatever happened, since this method only runs
            // from onDisconnect.
            commandStatus.setDeviceRestartStatus(1);
            commandStatus.setDefaultPassword(passwordToSetStatus);

            //Setting password group status
            if(smartDevice != null && smartDevice.getSmartDeviceType() == SmartDeviceType.SollatekFFMB) {
                commandStatus.setPasswordGroup1(passwordGroup1Status);
                commandStatus.setPasswordGroup2(passwordGroup2Status);
                commandStatus.setPasswordGroup3(passwordGroup3Status);
                commandStatus.setPasswordGroup4(passwordGroup4Status);
                commandStatus.setPasswordGroup5(passwordGroup5Status);
            }else{
                commandStatus.setPasswordGroup1(3);
                commandStatus.setPasswordGroup2(3);
                commandStatus.setPasswordGroup3(3);
                commandStatus.setPasswordGroup4(3);
                commandStatus.setPasswordGroup5(3);
            }

            // RSSI comes from the disconnected device object, or 0 when none is given.
            if (device != null) {
                commandStatus.setRssi(device.getRssi());
            } else {
                commandStatus.setRssi(0);
            }

            //save device into sqlite
            commandStatus.save(context);
            Log.d(TAG, "saveConfigurationStatus: commandStatus => " + commandStatus.toString());

            //Sending Broadcast message for commandStatusUpload
            Intent intentForCommandStatusUpload = new Intent(UploadDataService.ACTION_COMMAND_STATUS_UPLOAD);
            // The broadcast follows the save so the upload service can find the new row.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentForCommandStatusUpload);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Handles every reply from the manager: it stops the timeout, logs the reply, then either
     * records a step status and posts nextStep, or ends the run with restartDisconnect. Replies to
     * commands not listed below, such as the restart, only stop the timeout and are logged.
     */
    @Override
    public void onCommandData(SmartDevice smartDevice, ArrayList<CommandDataModel> listData, ByteArrayOutputStream flashData) {
        try {
            // a response arrived, stop the command timeout
            if (handler != null)
                handler.post(() -> handler.removeCallbacks(cancelCommand));

            // A null list still clears the timeout but records no status and does not advance, so
            // the run waits for another reply or disconnect.
            if (listData == null)
                return;

            // Logs the reply against the last sent command before any branch below can change
            // state.
            updateCommandStatus(context, smartDeviceManager.getLastCommandData(), this.smartDevice, listData);

            // A reply may carry several entries; each is checked on its own, and an entry of the
            // static MAC command with any other title is skipped.
            for (CommandDataModel model : listData) {
                if (model.Command == Commands.GET_DFU_MACADDRESS) {
                    if (model.StatusId == 1) {
                        if(model.Title.equalsIgnoreCase("BLE MACAddress")){
                            String StaticMAC = model.Data;
                            // The count is the number of earlier server lookups for this static
                            // MAC, stored by SaveConnectionCount. Counts 0 and 1 proceed; at 2 the
                            // device is restarted without asking the server, so each static MAC is
                            // configured at most twice.
                            int retryAttempt = checkRetryAttempts(StaticMAC);
                            MyBugfender.Log.d(TAG, "Default Serial Number Retry Attempts => " + retryAttempt);
                            if(retryAttempt < 2) {
                                // Setting Default Serial Number time stamp to keep track of Configuration job which is running
                                SPreferences.setDefaultSerialTimeStamp(context, System.currentTimeMillis());

                                // Execute HTTP call for getting Devices detail by StaticMac
                                getDeviceByStaticMac(StaticMAC);
                            }
                            else{
                                MyBugfender.Log.d(TAG, "Default Serial Number Retry Attempts => " + retryAttempt + " for Static Mac => " + StaticMAC, 4);
                                restartDisconnect();
                            }
                        }
                        else{
                            continue;
                        }
                    } else {
                        // A failed static MAC read restarts the device without any server call.
                        restartDisconnect();
                    }
                } else if (model.Command == Commands.SET_MAC_ADDRESS) {
                    if (model.StatusId == 1) {
                        // A MAC write moves on only when StatusId is 1; any other value ends the
                        // run.
                        handler.post(nextStep);
                    } else {
                        restartDisconnect();
                    }
                } else if (model.Command == Commands.SET_CHANGE_PASSWORD) {
                    if (model.StatusId == 1) {
                        // The default-password status is kept for saving, and failure ends the run
                        // as well.
                        passwordToSetStatus = 1;
                        handler.post(nextStep);
                    } else {
                        // setting status code for failing of api
                        passwordToSetStatus = 2;
                        restartDisconnect();
                    }
                } else if (model.Command == Commands.SET_SERIAL_NUMBER) {
                    // The serial number is required: only StatusId 1 moves on, anything else
                    // restarts.
                    if (model.StatusId == 1) {
                        handler.post(nextStep);
                    } else {
                        restartDisconnect();
                    }
                } else if (model.Command == Commands.SET_DEEP_SLEEP) {
                    // Deep sleep is recorded in memory and in its own table, and the chain goes on
                    // whatever the result.
                    deepSleepStatus = model.StatusId == 1 ? 1 : 2;
                    SaveDeepSleepLogs(this.smartDevice, model.StatusId == 1);
                    if (model.StatusId == 1) {
                        handler.post(nextStep);
                    } else {
                        handler.post(nextStep);
                    }
                } else if (model.Command == Commands.CHANGE_LEVEL_PASSWORD) {
                    // The group number comes from the request just sent, not from the response. A
                    // failed group is recorded as 2 and the chain moves on, as for the beacon steps.
                    if (model.StatusId == 1) {
                        // Both branches record the group from the bytes sent; parsePasswordStatus
                        // also posts nextStep, so with no manager the run does not advance.
                        if(smartDeviceManager != null)
                            parsePasswordStatus(smartDeviceManager.getLastCommandData().getRequestData(), model);
                    } else {
                        MyBugfender.Log.d(TAG, "Failed to CHANGE_LEVEL_PASSWORD");
                        if(smartDeviceManager != null)
                            parsePasswordStatus(smartDeviceManager.getLastCommandData().getRequestData(), model);
                    }
                } else if (model.Command == Commands.SET_EDDYSTONE) {
                    // parseCommandStatus records the beacon status from the sent bytes and posts
                    // nextStep itself.
                    if(smartDeviceManager != null){
                        parseCommandStatus(smartDeviceManager.getLastCommandData().getRequestData(), model);
                    }
                }
                else if (model.Command == Commands.SET_ENERGY_SAVING_MODE || model.Command == Commands.WRITE_BATTERY_MODE_TIMEOUT || model.Command == Commands.ENABLE_MULTI_PASSWORD || model.Command == Commands.DISABLE_MULTI_PASSWORD) {
                    // These four commands advance the chain whatever their StatusId, and no status
                    // is stored for them.
                    handler.post(nextStep);
                } else if (model.Command == Commands.SET_REAL_TIME_CLOCK) {
                    if (model.StatusId == 1) {
                        // The only place the run is marked complete: every earlier required step
                        // must already have succeeded for the chain to reach the clock.
                        isAllConfigurationDone = true;
                        clockSetStatus = 1;
                        handler.post(nextStep);
                    } else {
                        // A clock failure leaves isAllConfigurationDone false, so onDisconnect
                        // reports failure but still saves clockSetStatus 2.
                        clockSetStatus = 2;
                        restartDisconnect();
                    }
                }
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            // Any exception while handling a reply triggers the timeout path at once, reporting a
            // timeout and dropping the link.
            handler.post(cancelCommand);
        }
    }

    /**
     * Writes one deep-sleep row per device, updating an existing one when found, then asks the
     * upload service to send it. Nothing happens until the server model is loaded.
     */
    private void SaveDeepSleepLogs(SmartDevice device, boolean isSuccess) {
        try {
            if(device != null && defaultSerialModel != null) {
                SqLiteDeepSleepDevices sqLiteDeepSleepDevices = new SqLiteDeepSleepDevices();
                SqLiteDeepSleepDevices query = new SqLiteDeepSleepDevices();
                // The existing row is found by the connected device address, but the MAC stored
                // below is the server's actual MAC, so the two may differ.
                List<SqLiteDeepSleepDevices> tempDeepSleepDeviceList = query.load(getContext(), "DeviceMAC = ?", new String[]{device.getAddress()});
                if(tempDeepSleepDeviceList.size() > 0)
                {
                    sqLiteDeepSleepDevices = tempDeepSleepDeviceList.get(0);
                }
                sqLiteDeepSleepDevices.setDeviceMac(defaultSerialModel.getActualMAC());
                sqLiteDeepSleepDevices.setDeviceSN(Utils.addLeadingZeros(defaultSerialModel.getSmartDeviceSN()));
                sqLiteDeepSleepDevices.setStaticMac(defaultSerialModel.getStaticMAC());
                sqLiteDeepSleepDevices.setStatus(isSuccess ? 1 : 2);
                // Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
                sqLiteDeepSleepDevices.setTimestamp(System.currentTimeMillis() / 1000L);
                sqLiteDeepSleepDevices.save(getContext());
                MyBugfender.Log.i(TAG, "SaveDeepSleepLogs ->> MacAddress ->> " + device.getAddress() + " | Serial ->> " + device.getSerialNumber() + " | ModelSerial ->> " + sqLiteDeepSleepDevices.getDeviceSN());

                //Sending Broadcast message for deepSleepUpload
                Intent intentForDeepSleepStatusUpload = new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentForDeepSleepStatusUpload);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * The first request byte is skipped and the second is the group index each setPasswordGroupN
     * writes first; e.g. setPasswordGroup3 writes 0x02, so the reply sets passwordGroup3Status. An
     * index outside 0 to 4 sets no status, but the chain still advances.
     */
    private void parsePasswordStatus(byte[] requestData, CommandDataModel commandDataModel) {
        try {
            BinaryReader reader = new BinaryReader(requestData);
            reader.read();
            int groupNumber = reader.read();
            if (groupNumber == 0) {
                if (commandDataModel.StatusId == 1)
                    passwordGroup1Status = 1;
                else
                    passwordGroup1Status = 2;
                MyBugfender.Log.d(TAG, "passwordGroup1Status => " + passwordGroup1Status, 4);
            } else if (groupNumber == 1) {
                if (commandDataModel.StatusId == 1)
                    passwordGroup2Status = 1;
                else
                    passwordGroup2Status = 2;
                MyBugfender.Log.d(TAG, "passwordGroup2Status =>" + passwordGroup2Status, 4);
            } else if (groupNumber == 2) {
                if (commandDataModel.StatusId == 1)
                    passwordGroup3Status = 1;
                else
                    passwordGroup3Status = 2;
                MyBugfender.Log.d(TAG, "passwordGroup3Status => " + passwordGroup3Status, 4);
            } else if (groupNumber == 3) {
                if (commandDataModel.StatusId == 1)
                    passwordGroup4Status = 1;
                else
                    passwordGroup4Status = 2;
                MyBugfender.Log.d(TAG, "passwordGroup4Status => " + passwordGroup4Status, 4);
            } else if (groupNumber == 4) {
                if (commandDataModel.StatusId == 1)
                    passwordGroup5Status = 1;
                else
                    passwordGroup5Status = 2;
                MyBugfender.Log.d(TAG, "passwordGroup5Status => " + passwordGroup5Status, 4);
            }
            handler.post(nextStep);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * The first request byte is skipped; the next two are matched against the leading pair each
     * beacon step writes: 1,1 frame enable, 2,1 UUID, 2,2 major and minor, 3,1 UID, 4,1 URL. An
     * unmatched pair records nothing but still advances.
     */
    private void parseCommandStatus(byte[] requestData, CommandDataModel commandDataModel) {
        try {
            BinaryReader binaryReader = new BinaryReader(requestData);
            binaryReader.read();
            int eddystoneFrameType = binaryReader.read();
            int dataType = binaryReader.read();

            if (eddystoneFrameType == 1 && dataType == 1) { //IBEACON AND FRAME
                if (commandDataModel.StatusId == 1)
                    IBeaconAndEddystoneFrameStatus = 1;
                else
                    IBeaconAndEddystoneFrameStatus = 2;
                Log.d(TAG, "IBeaconAndEddystoneFrameStatus " + IBeaconAndEddystoneFrameStatus);
            }
            // IBEACON UUID
            else if (eddystoneFrameType == 2 && dataType == 1) {
                if (commandDataModel.StatusId == 1)
                    IBeaconUUIDStatus = 1;
                else
                    IBeaconUUIDStatus = 2;
                Log.d(TAG, "IBeaconUUIDStatus " + IBeaconUUIDStatus);
            }
            // IBEACON MAJOR MINOR
            else if (eddystoneFrameType == 2 && dataType == 2) {
                if (commandDataModel.StatusId == 1)
                    IBeaconMajorMinorStatus = 1;
                else
                    IBeaconMajorMinorStatus = 2;
                Log.d(TAG, "IBeaconMajorMinorStatus " + IBeaconMajorMinorStatus);
            }
            // UID NAMESPACE INSTANCE
            else if (eddystoneFrameType == 3 && dataType == 1) {
                if (commandDataModel.StatusId == 1)
                    UIDInstanceAndNamespaceStatus = 1;
                else
                    UIDInstanceAndNamespaceStatus = 2;
                Log.d(TAG, "UIDInstanceAndNamespaceStatus " + UIDInstanceAndNamespaceStatus);
            }
            // EDDYSTONE URL
            else if (eddystoneFrameType == 4 && dataType == 1) {
                if (commandDataModel.StatusId == 1)
                    eddystoneURLStatus = 1;
                else
                    eddystoneURLStatus = 2;
                Log.d(TAG, "eddystoneURLStatus " + eddystoneURLStatus);
            }
            // Beacon steps never end the run: success or failure, the next step is posted.
            handler.post(nextStep);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Connection-state, RSSI, raw data and image callbacks are left empty; the run only reacts to
     * onConnect, onCommandData, onUpdate and onDisconnect.
     */
    @Override
    public void onConnectStateChange(SmartDevice smartDevice, String stringResource, Boolean doRetry) {

    }

    @Override
    public void onUpdateRssi(SmartDevice device, int rssi, int status, double distance, String proximity) {

    }

    @Override
    public void onUpdate(SmartDevice smartDevice, String status) {
        // Passes the manager's own status text to the caller through sendUpdate.
        sendUpdate(status);
    }

    @Override
    public void onDataProgress(SmartDevice smartDevice, int currentProgress, int totalPackets) {
    }

    @Override
    public void onData(SmartDevice smartDevice, Commands command, ArrayList<BLETagModel> data, ByteArrayOutputStream flashData) {
    }

    @Override
    public void onImageDownloadCompleted(SmartDevice smartDevice, boolean isSuccess, ByteArrayOutputStream imageData) {
    }

    @Override
    public void onImageDownloadProgress(SmartDevice smartDevice, int currentPacketIndex, int totalPackets) {

    }

    /**
     * Sends the fixed bytes 0x01, 0x01; the reply advances the chain whatever its status.
     */
    private void enableMultiPassword() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            outputStream.write(0x01);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.ENABLE_MULTI_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * Same layout as enableMultiPassword except the second byte is 0x00.
     */
    private void disableMultiPassword() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            outputStream.write(0x00);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.DISABLE_MULTI_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * Payload is the group index 0x00 followed by the group password in the platform default
     * charset; a missing password throws and ends the run through restartDisconnect.
     */
    private void setPasswordGroup1() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x00);
            outputStream.write(defaultSerialModel.getPasswordGroup1().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.CHANGE_LEVEL_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    /**
     * Same layout as setPasswordGroup1 with index 0x01; groups three to five use 0x02 to 0x04, and
     * parsePasswordStatus reads that index back from the sent request.
     */
    private void setPasswordGroup2() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            outputStream.write(defaultSerialModel.getPasswordGroup2().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.CHANGE_LEVEL_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    private void setPasswordGroup3() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x02);
            outputStream.write(defaultSerialModel.getPasswordGroup3().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.CHANGE_LEVEL_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    private void setPasswordGroup4() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x03);
            outputStream.write(defaultSerialModel.getPasswordGroup4().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.CHANGE_LEVEL_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    private void setPasswordGroup5() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x04);
            outputStream.write(defaultSerialModel.getPasswordGroup5().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.CHANGE_LEVEL_PASSWORD, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    /**
     * Single-byte request whose reply, titled "BLE MACAddress", starts the server lookup in
     * onCommandData.
     */
    private void getStaticMacAddress() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            byte[] data = outputStream.toByteArray();

            FetchData(Commands.GET_DFU_MACADDRESS, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    /**
     * The actual MAC has its colons removed and is parsed as hex, e.g. "AA:BB:CC:DD:EE:FF" becomes
     * 6 bytes; an empty value ends the run.
     */
    private void setMacAddress() {
        try {
            if (!TextUtils.isEmpty(defaultSerialModel.getActualMAC())) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(Utils.hexStringToByteArray(defaultSerialModel.getActualMAC().replace(":", "")));
                byte[] data = outputStream.toByteArray();
                FetchData(Commands.SET_MAC_ADDRESS, data);
            } else {
                restartDisconnect();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }
    /**
     * Sends the server's default password as raw bytes; an empty value ends the run before
     * anything is written.
     */
    private void setPassword() {
        try {
            if (!TextUtils.isEmpty(defaultSerialModel.getDefaultPassword())) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(defaultSerialModel.getDefaultPassword().getBytes());
                byte[] data = outputStream.toByteArray();
                FetchData(Commands.SET_CHANGE_PASSWORD, data);
            }else{
                restartDisconnect();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    /**
     * Writes the serial as the GBR1 type's prefix followed by exactly 8 digits; an empty serial or
     * any exception ends the run.
     */
    private void setSerialNumber() {
        try {
            if(!TextUtils.isEmpty(defaultSerialModel.getSmartDeviceSN())){
                String serialNumber = "00000000";
                // Prepends eight zeros, then drops as many leading characters as the serial has:
                // "1234" gives "00001234", and a 10-character "1234567890" keeps only its last 8,
                // "34567890".
                serialNumber = (serialNumber + defaultSerialModel.getSmartDeviceSN()).substring(defaultSerialModel.getSmartDeviceSN().length());
                // The GBR1 type's prefix is used whatever type the connected device is.
                byte[] byteArray = toSerialNumber(SmartDeviceType.SollatekGBR1.getSerialNumberPrefix(), serialNumber);
                if (byteArray == null)
                    byteArray = new byte[20];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(byteArray);
                byte[] data = outputStream.toByteArray();
                Log.e(TAG, "setSerialNumber: " + Utils.bytesToHex(data));
                FetchData(Commands.SET_SERIAL_NUMBER, data);
            }else {
                restartDisconnect();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }
    /**
     * Ten fixed bytes whose first pair 0x01, 0x01 is what parseCommandStatus maps to the frame
     * status; an exception marks it 2 and the chain continues.
     */
    private void setIBeaconAndEddystoneFrame() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            outputStream.write(0x01);
            outputStream.write(0x01);
            outputStream.write(0x01);
            outputStream.write(0x00);
            outputStream.write(0x00);
            outputStream.write(0x01);
            outputStream.write(0x01);
            outputStream.write(0x00);
            outputStream.write(0x00);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            IBeaconAndEddystoneFrameStatus = 2;
            handler.post(nextStep);
        }
    }

    /**
     * Dashes are removed and the rest parsed as hex, so a standard 36-character UUID gives 32 hex
     * digits and 16 bytes after the 0x02, 0x01 header. An empty UUID marks the step 2 and moves on
     * without sending.
     */
    private void setIBeaconUUID() {
        try {
            if (!TextUtils.isEmpty(defaultSerialModel.getIBeaconUUID())) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(0x02);
                outputStream.write(0x01);
                outputStream.write(Utils.hexToBytes((TextUtils.isEmpty(defaultSerialModel.getIBeaconUUID()) ? "" : defaultSerialModel.getIBeaconUUID()).replace("-", "")));
                byte[] data = outputStream.toByteArray();
                FetchData(Commands.SET_EDDYSTONE, data);
            } else {
                IBeaconUUIDStatus = 2;
                handler.post(nextStep);
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            IBeaconUUIDStatus = 2;
            handler.post(nextStep);
        }
    }

    /**
     * Major and minor are each written as two bytes, low byte first, after the 0x02, 0x02 header,
     * then one fixed trailing byte.
     */
    private void setIBeaconMajorMinor() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x02);
            outputStream.write(0x02);
            byte[] majorBuffer = new byte[2];
            // E.g. a major of 258 (0x0102) is written as 0x02 then 0x01; only the low 16 bits are
            // kept.
            majorBuffer[0] = (byte) (defaultSerialModel.getIBeaconMajor() & 0xFF);
            majorBuffer[1] = (byte) ((defaultSerialModel.getIBeaconMajor() >> 8) & 0xFF);
            try {
                outputStream.write(majorBuffer);
            } catch (IOException ex) {
                MyBugfender.Log.e(TAG, ex);
            }
            byte[] minorBuffer = new byte[2];
            minorBuffer[0] = (byte) (defaultSerialModel.getIBeaconMinor() & 0xFF);
            minorBuffer[1] = (byte) ((defaultSerialModel.getIBeaconMinor() >> 8) & 0xFF);
            try {
                outputStream.write(minorBuffer);
            } catch (IOException ex) {
                MyBugfender.Log.e(TAG, ex);
            }
            outputStream.write(0xC5);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            IBeaconMajorMinorStatus = 2;
            handler.post(nextStep);
        }
    }

    /**
     * Builds a 19-byte frame: header 0x03, 0x01, a 10-byte namespace and a 6-byte instance. Both
     * values are required, otherwise the step is marked 2 and skipped.
     */
    private void setUIDNamespaceInstance() {
        try {
            if (!TextUtils.isEmpty(defaultSerialModel.getEddystoneUIDNamespace()) && !TextUtils.isEmpty(defaultSerialModel.getEddystoneUIDInstance())) {
                String eddystoneUIDNamespace = defaultSerialModel.getEddystoneUIDNamespace().replace("-", "");
                String eddystoneUIDInstance = defaultSerialModel.getEddystoneUIDInstance().replace("-", "");

                byte[] data = new byte[19];

                data[0] = 0x03;
                data[1] = 0x01;
                byte[] namespaceBytes = Utils.hexToBytes(eddystoneUIDNamespace);
                byte[] instanceBytes = Utils.hexToBytes(eddystoneUIDInstance);
                // Arrays.copyOf pads short values with zero bytes and cuts long ones, e.g. an
                // 8-byte namespace becomes 10 bytes ending in two zeros.
                namespaceBytes = Arrays.copyOf(namespaceBytes, 10);
                instanceBytes = Arrays.copyOf(instanceBytes, 6);

                System.arraycopy(namespaceBytes, 0, data, 2, namespaceBytes.length);
                // The namespace fills indexes 2 to 11 and the instance 12 to 17; index 18 stays
                // zero.
                System.arraycopy(instanceBytes, 0, data, namespaceBytes.length + 2, instanceBytes.length);
                FetchData(Commands.SET_EDDYSTONE, data);
            } else {
                UIDInstanceAndNamespaceStatus = 2;
                handler.post(nextStep);
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            UIDInstanceAndNamespaceStatus = 2;
            handler.post(nextStep);
        }
    }

    /**
     * Encodes the URL into a 19-byte frame: header 0x04, 0x01, a scheme index, the host text, a
     * domain-code byte, then the path. A missing URL or any exception marks the step 2 and moves
     * on.
     */
    private void setEddystoneURL() {
        try {
            if (!TextUtils.isEmpty(defaultSerialModel.getEddystoneURL())) {
                byte[] data = new byte[19];
                data[0] = 0x04;
                data[1] = 0x01;
                byte schemeByte = 0x00;
                int domainCode = -1;
                String urlPath = defaultSerialModel.getEddystoneURL();

                // Every prefix in Utils.urlSchemePrefix found anywhere in the URL is removed, and
                // the last match sets the scheme byte to its index.
                for (int i = 0; i < Utils.urlSchemePrefix.length; i++) {
                    if (urlPath.indexOf(Utils.urlSchemePrefix[i]) > -1) {
                        schemeByte = (byte) (i);
                        urlPath = urlPath.replace(Utils.urlSchemePrefix[i], "");
                    }
                }

                String remainingPortion = "";

                // The first entry of Utils.urlDomainCode found splits the text: everything before
                // it is the host, everything after it is the path, and its index becomes the
                // domain code.
                for (int i = 0; i < Utils.urlDomainCode.length; i++) {
                    int index = urlPath.indexOf(Utils.urlDomainCode[i]);
                    if (index > -1) {
                        remainingPortion = urlPath.substring(index + Utils.urlDomainCode[i].length());
                        urlPath = urlPath.substring(0, index);
                        domainCode = i;
                        break;
                    }
                }

                data[2] = schemeByte;

                // For the host text checked here, whitespace around whatever follows its first
                // slash is trimmed.
                if(urlPath.indexOf("eiot.co") > -1 && urlPath.indexOf('/') > -1) {
                    String str = urlPath.substring(urlPath.indexOf('/') + 1);
                    if(!str.equalsIgnoreCase(""))
                        urlPath = urlPath.replace(str,urlPath.substring(urlPath.indexOf('/') + 1).trim());
                }
                byte[] domainSuffix = urlPath.getBytes();
                int domainSuffixLength = domainSuffix.length;
                // At most 16 host bytes are copied, starting at index 3.
                if (domainSuffixLength > 16) {
                    domainSuffixLength = 16;
                }
                // copy the host part before the domain code into byte data
                System.arraycopy(domainSuffix, 0, data, 3, domainSuffixLength);

                // The domain code is written right after the host, except that code 0 with no path
                // is replaced by 0x07.
                if (domainCode > -1) {
                    if ((!remainingPortion.isEmpty() && !remainingPortion.equalsIgnoreCase("") && remainingPortion.length() != 0) || domainCode != 0)
                        data[3 + domainSuffixLength] = (byte) domainCode;
                    else
                        data[3 + domainSuffixLength] = 0x07;
                }
                if (!remainingPortion.isEmpty() || !remainingPortion.equalsIgnoreCase("") || remainingPortion.length() > 0) {
                    // For that same host, the path is replaced by the decimal string of
                    // Utils.encodeSerial before it is copied.
                    if(urlPath.contains("eiot.co"))
                    {
                        remainingPortion = String.valueOf(Utils.encodeSerial(remainingPortion));
                    }
                    byte[] ext = remainingPortion.getBytes();
                    // The path starts at host length + 4 and is cut so it ends by index 18, e.g. a
                    // 5-byte host puts the domain code at index 8 and at most 10 path bytes at 9
                    // to 18.
                    int extLength = ext.length;
                    // copy the portion after the domain code into byte data
                    System.arraycopy(ext, 0, data, domainSuffixLength + 4, domainSuffixLength + extLength + 4 > 19 ? 19 - (domainSuffixLength + 4) : extLength);
                }
                // The send waits an extra 100 ms, on top of the 200 ms that executeCommand adds.
                handler.postDelayed(() -> {
                    FetchData(Commands.SET_EDDYSTONE, data);
                }, 100);
            } else {
                eddystoneURLStatus = 2;
                handler.post(nextStep);
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            eddystoneURLStatus = 2;
            handler.post(nextStep);
        }
    }

    /**
     * Sends the flag 0x01 and the fixed values 1380 and 360 as two unsigned 16-bit numbers; the
     * reply or an exception advances the chain either way.
     */
    private void setEnergySavingTime() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x01);
            BinaryReader.writeUInt16(outputStream, 1380);
            BinaryReader.writeUInt16(outputStream, 360);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_ENERGY_SAVING_MODE, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            handler.post(nextStep);
        }
    }

    /**
     * The time bytes come from SmartDeviceUtils for the manager's device. On an exception nextStep
     * moves straight to idle with isAllConfigurationDone still false, so the restart follows and
     * onDisconnect reports failure.
     */
    private void setRealTime() {
        try {
            byte[] data = SmartDeviceUtils.getCurrentTimeUtc(smartDeviceManager.getDevice());
            FetchData(Commands.SET_REAL_TIME_CLOCK, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            handler.post(nextStep);
        }
    }

    /**
     * Sends the single byte 0x00; an exception triggers the timeout path instead of advancing.
     */
    private void setDeepSleep() {
        try {
            byte[] data = new byte[1];
            data[0] = 0x00;
            FetchData(Commands.SET_DEEP_SLEEP, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            handler.post(cancelCommand);
        }
    }

    /**
     * Sends 0x00 followed by the value 2 as an unsigned 16-bit number; the reply advances the
     * chain whatever its status.
     */
    private void setBatteryModeTimeout() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            //Write Battery Access Timeout
            outputStream.write(0x00);
            BinaryReader.writeUInt16(outputStream, 0x02);
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.WRITE_BATTERY_MODE_TIMEOUT, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    /**
     * Entry point for every step command; without a device or manager it only reports that the
     * device is not connected, and no reply or timeout will follow.
     */
    private void FetchData(Commands command, byte[] data) {
        try {
            if (smartDevice == null || smartDeviceManager == null) {
                sendUpdate(language.get("ConnectDeviceFirst", "Device is not connected, please connect again"));
                return;
            }
            // keep passwords out of the logs
            if (command != Commands.SET_CHANGE_PASSWORD && command != Commands.CHANGE_LEVEL_PASSWORD) {
                MyBugfender.Log.d(TAG, "Hex Request Data => " + Utils.bytesToHex(data));
            }
            executeCommand(command, data);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    /**
     * Waits 200 ms before sending, and arms the 5-second timeout inside that delayed block so the
     * count starts at the real send: a command queued at t goes out at t+0.2 s and times out at
     * t+5.2 s without a reply.
     */
    private void executeCommand(Commands command, byte[] data) {
        try {
            handler.postDelayed(() -> {
                mCurrentCommand = command;

                // execute a command for maximum 5 secs, if command is executing more than 5 secs it will disconnect the device
                handler.removeCallbacks(cancelCommand);
                handler.postDelayed(cancelCommand, 5 * 1000);

                sendUpdate("Executing command:" + command.toString());
                if (smartDeviceManager != null) {
                    MyBugfender.Log.d(TAG, "executeCommand : " + command, 3);
                    smartDeviceManager.sendCommand(command, data);
                }
            }, 200);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * Messages are tagged with the current device and silently dropped once the callback has been
     * cleared.
     */
    private void sendUpdate(String message) {
        if (callback != null) {
            callback.onMessageUpdate(smartDevice, message);
        }
    }

    /**
     * Concatenates prefix and serial bytes in the platform default charset, so a 2-character
     * prefix and "00001234" give a 10-byte payload.
     */
    public byte[] toSerialNumber(String prefix, String serialNumber) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(prefix.getBytes());
        outputStream.write(serialNumber.getBytes());

        return outputStream.toByteArray();
    }

    /**
     * Logs one row per reply using only the first entry's command and status, while the JSON
     * result keeps the whole list. Empty lists, commands with index 0 and the static MAC read are
     * not logged.
     */
    private void updateCommandStatus(Context context, CommandData lastExecutedCommand, SmartDevice smartDevice, ArrayList<CommandDataModel> listData) {
        if(listData == null || smartDevice == null)
            return;
        if(listData.size() == 0)
            return;

        // Finding Command from CommandData Model
        CommandDataModel commandDataModel = listData.get(0);
        Commands commands = listData.get(0).Command;

        // Finding Command Index of SmartDeviceTypeCommandId
        int commandIndex = commands.getCommandsIndex();
        if (commandIndex == 0)
            return;

        // No need to Save Log of get static Mac address
        if (commands == Commands.GET_DFU_MACADDRESS)
            return;

        // Saving Command Result into SqLiteDeviceCommand
        SqLiteDeviceCommand command = new SqLiteDeviceCommand();
        // Ids are left at 0 and only the type command index is set, tying the row to the command
        // kind.
        command.setId(0);
        command.setSmartDeviceCommandId(0);
        command.setIsSuccess(commandDataModel.StatusId == 1);
        command.setResult(new Gson().toJson(listData));
        command.setExecutedAt(Utils.getUnixTime());

        if(defaultSerialModel != null) {
            // Setting Actual MAC address
            // if defaultSerialModel Actual Mac address is not available use the mac address from smartDevice else use defaultSerial Actual Mac address
            command.setMacAddress(TextUtils.isEmpty(defaultSerialModel.getActualMAC()) ? Utils.getRemoveColonMacFormat(smartDevice.getAddress()) : Utils.getRemoveColonMacFormat(defaultSerialModel.getActualMAC()));
        }
        else {
            // Setting smartDevice MAC address
            command.setMacAddress(Utils.getRemoveColonMacFormat(smartDevice.getAddress()));
        }
        command.setSmartDeviceTypeCommandId(commandIndex);

        // The sent bytes are stored as hex so the row shows exactly what was written.
        if(lastExecutedCommand != null) {
            // getRequestData is Sent Data Convert it into String
            byte[] hexRequestData = lastExecutedCommand.getRequestData();
            if (hexRequestData != null) {
                command.setValue(Utils.bytesToHex(hexRequestData));
            }
        }
        command.setModifiedByUserId(SPreferences.getUserId(context));
        command.save(context); // Saving Data into Sqlite
    }

    /**
     * With no network the device is restarted at once; a failed request also restarts it, and a
     * successful one goes to parsePasswordDetails.
     */
    private void getDeviceByStaticMac(String staticMAC) {
        try {
            if (Utils.isNetworkAvailable(context)) {
                if(smartServerAPI != null){
                    // Execute HTTP call for getting Devices detail by StaticMac
                    smartServerAPI.getDeviceByStaticMac(context, "", staticMAC, new WSStringCallback() {
                        @Override
                        public void onFailure(String message, int statusCode, Exception exception) {
                            restartDisconnect();
                        }
                        @Override
                        public void onSuccess(HttpModel httpModel) {
                            // if result received then parse it
                            parsePasswordDetails(httpModel);
                        }
                    });
                }
            } else {
                restartDisconnect();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * The response must be a successful, non-empty body whose JSON statusCode is 200, and the
     * whole object is mapped onto DefaultSerialModel; any other case, or a parse exception,
     * restarts the device.
     */
    private void parsePasswordDetails(HttpModel httpModel) {
        try {
            if (httpModel != null && httpModel.isSuccess() && !TextUtils.isEmpty(httpModel.getResponse())) {
                JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                int statusCode = jsonObject.optInt("statusCode");
                if (statusCode == 200) {
                    defaultSerialModel = new Gson().fromJson(jsonObject.toString(), DefaultSerialModel.class);
                    if (defaultSerialModel != null) {
                        // The retry count is raised before the run starts, so a run that later
                        // fails still counts toward the limit in checkRetryAttempts.
                        SaveConnectionCount(defaultSerialModel);
                        if(smartDeviceManager != null) {
                            // If the link dropped while the server answered, no step is started
                            // and no restart is sent.
                            if (smartDeviceManager.isConnected()) {
                                currentStep = DefaultSerialNumber.ProcessStep.setMacAddress;
                                handler.post(executeNextStep);
                            }
                        }
                    } else {
                        restartDisconnect();
                    }
                }
                else{
                    restartDisconnect();
                }
            }
            else{
                restartDisconnect();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            restartDisconnect();
        }
    }

    /**
     * Returns the stored lookup count for the static MAC, or 0 when there is no row or the load
     * throws.
     */
    private int checkRetryAttempts(String staticMAC) {
        try {
            List<SqliteDeviceDataDownloadStatus> tempDeviceDataDownloadStatusList = new SqliteDeviceDataDownloadStatus().load(context, "deviceMAC = ?", new String[]{staticMAC});
            if(tempDeviceDataDownloadStatusList.size() > 0)
            {
                return tempDeviceDataDownloadStatusList.get(0).getRetryAttempts();
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        return 0;
    }

    /**
     * Creates or updates the row for the server's static MAC and adds one to its count: no row
     * gives 1, and a row holding 1 becomes 2.
     */
    private void SaveConnectionCount(DefaultSerialModel defaultSerialModel) {
        try
        {
            SqliteDeviceDataDownloadStatus sqliteDeviceDataDownloadStatus = new SqliteDeviceDataDownloadStatus();
            List<SqliteDeviceDataDownloadStatus> tempDeviceDataDownloadStatusList = sqliteDeviceDataDownloadStatus.load(context, "deviceMAC = ?", new String[] {defaultSerialModel.getStaticMAC()});
            int retryAttempts = 0;
            if(tempDeviceDataDownloadStatusList != null && tempDeviceDataDownloadStatusList.size() > 0)
            {
                sqliteDeviceDataDownloadStatus = tempDeviceDataDownloadStatusList.get(0);
                retryAttempts = tempDeviceDataDownloadStatusList.get(0).getRetryAttempts();
            }
            sqliteDeviceDataDownloadStatus.setDeviceMac(defaultSerialModel.getStaticMAC());
            sqliteDeviceDataDownloadStatus.setDeviceSN(defaultSerialModel.getSmartDeviceSN());
            sqliteDeviceDataDownloadStatus.setRetryAttempts(retryAttempts+1);
            sqliteDeviceDataDownloadStatus.save(context);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    /**
     * Synchronized because it is reached from reply handling, server callbacks and step failures.
     * It cancels the timeout and, only while connected, queues the restart through executeCommand
     * with no payload, which arms a fresh 5-second timeout and sets mCurrentCommand to the restart
     * command.
     */
    public synchronized void restartDisconnect(){
        MyBugfender.Log.d(TAG, "disconnect", 4);
        try {
            if (handler != null)
                handler.removeCallbacks(cancelCommand);

            if (smartDeviceManager != null && smartDeviceManager.isConnected()) {
                MyBugfender.Log.d(TAG, "restartDevice", 3);
                executeCommand(Commands.RESTART_DEVICE, null);
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * Releases the manager and clears the callback and model; later calls that check the manager
     * for null or go through sendUpdate do nothing.
     */
    public void onDestroy() {
        try {
            if(smartDeviceManager != null){
                smartDeviceManager.onDestroy();
                smartDeviceManager = null;
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        resetStatusAndVariables();
    }

    /**
     * Leaves the per-step status fields and currentStep as they are; the statuses are only cleared
     * in onDisconnect.
     */
    private void resetStatusAndVariables() {
        callback = null;
        defaultSerialModel = null;
        isAllConfigurationDone = false;
    }
}
