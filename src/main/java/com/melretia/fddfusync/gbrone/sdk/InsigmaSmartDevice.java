/*
 * Drives one Bluetooth LE smart device through a SmartDeviceManager and relays the manager's
 * callbacks to a SmartCallback, mostly by posting them to the main-thread Handler. A local
 * download sends READ_AVAILABLE_UNREAD_EVENT, stores the raw records in SQLite, then erases the
 * device's events and sets its clock, each step started from the previous step's response. Remote
 * commands are read from SQLite one at a time and sent; updateCommandStatus writes each result
 * back and then starts the next, until none remain. Every send goes through executeCommand, which
 * arms the shared cancelCommand timeout; responses and disconnects clear it. The commandId fields
 * tie a response back to what was sent, and dataState ties it to any download in progress.
 */
package com.melretia.fddfusync.gbrone.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.sdk.callback.SmartCallback;
import com.melretia.fddfusync.gbrone.sdk.utils.DataDownloadFailureReason;
import com.google.gson.Gson;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.ble.SmartDeviceCallback;
import com.zendeto.androidlelibrary.ble.SmartDeviceManager;
import com.zendeto.androidlelibrary.ble.SmartDeviceUtils;
import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;
import com.zendeto.androidlelibrary.sqlite.SqLiteDataUploadDownloadLog;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceCommand;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the manager's callback in the constructor, so the SmartDeviceCallback methods
 * below are invoked by SmartDeviceManager; some of them call SmartCallback directly on the calling
 * thread rather than through mHandler.
 */
public final class InsigmaSmartDevice implements SmartDeviceCallback {
    private final static String TAG = InsigmaSmartDevice.class.getSimpleName();

    private Context context = null;
    /**
     * Firmware number read on connect; currentFW and serverFW appear only in failure and timeout
     * messages.
     */
    private String currentFW = "";
    private String serverFW = "0";
    private SmartDevice smartDevice = null;
    private SmartCallback smartCallback = null;
    private SmartDeviceManager smartDeviceManager = null;
    /**
     * Delay in ms before a queued send runs; even at 0 the send happens later on the main looper,
     * never inside executeCommand itself.
     */
    private int commandDelay = 0;
    /**
     * Timeouts in milliseconds for the cancelCommand timer; fetchDataTimeout is also used to
     * re-arm the timer on each progress step.
     */
    private int imageDownloadTimeout = 5000;
    private int eraseDataTimeout = 5000;
    private int defaultCommandTimeout = 35000;
    private int fetchDataTimeout = 35000;
    private int remoteCommandTimeout = 35000;
    /**
     * Non-null only while a download is in progress; whichever log or save records that download
     * first sets it back to null.
     */
    private DataState dataState = null;
    private boolean isEraseAllEventsClick = false;
    private boolean isConnectedOrNot = false;
    /**
     * Number of events from the last download, -1 until known; set from the raw record count or
     * from a FETCH_DATA Total event entry.
     */
    private int eventCounter = -1;
    /**
     * Set when the remote command being started is the last one loaded, so updateCommandStatus
     * reports completion instead of loading again.
     */
    private boolean isDeviceConfigurationChangeEnable = false;

    /**
     * In-memory copy of pending remote commands; it is reloaded from SQLite on every
     * executeRemoteCommands call, so removals from it do not persist.
     */
    private List<SqLiteDeviceCommand> remoteCommands = new ArrayList<>();

    /**
     * Index of the remote command awaiting its response, 0 when none; responses are matched
     * against it. smartDeviceCommandId and deviceCommandId hold the stored record's ids for the
     * status write.
     */
    private int commandId = 0;
    private int smartDeviceCommandId = 0;
    private int deviceCommandId = 0;
    /**
     * Progress counters passed to onRemoteCommandsExecutionProcess: RCCount is the number pending
     * when a run starts, RCIndex counts results written. With 3 pending, reports go 1 of 3, 2 of
     * 3, 3 of 3.
     */
    private int RCIndex = 0;
    private int RCCount = 0;

    /**
     * Command whose send last ran on the main looper; cancelCommand names it in the timeout
     * message.
     */
    private Commands mCurrentCommand = null;
    /**
     * Callback posts and the timeout all run on the main thread through this Handler; onDestroy
     * sets it to null.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The manager is created with this object as its callback and limited to one attempt;
     * resetFlag starts with no download pending.
     */
    public InsigmaSmartDevice(Context context, SmartDevice smartDevice, String serverFW, SmartCallback smartCallback) {
        this.context = context;
        this.smartDevice = smartDevice;
        this.smartCallback = smartCallback;
        smartDeviceManager = new SmartDeviceManager(context, this, true);
        smartDeviceManager.setMaxAttempts(1);
        this.serverFW = serverFW;
        resetFlag();
    }

    public void setSmartDevice(SmartDevice smartDevice) {
        this.smartDevice = smartDevice;
    }

    private void resetFlag() {
        dataState = null;
    }

    /**
     * Returns silently when device or context is missing. isConnectedOrNot stays false until
     * onConnect, and the password is set on the SmartDevice before connecting.
     */
    public synchronized void connectDevice(String Password) {
        MyBugfender.Log.d(TAG, "connectDevice", 4);
        resetFlag();
        isConnectedOrNot = false;
        if (smartDevice == null || context == null) {
            return;
        }
        smartDevice.setPassword(Password);
        MyBugfender.Log.d(TAG, "Connecting to:" + smartDevice.getSerialNumber(), 4);
        if (smartDeviceManager != null) {
            smartDeviceManager.connect(smartDevice);
        }
    }

    /**
     * Returns false, not true, once onDestroy has cleared the manager.
     */
    public synchronized boolean isDisconnected() {
        if (smartDeviceManager != null) {
            return smartDeviceManager.isDisconnected();
        }
        return false;
    }

    /**
     * Defers to the device object; false when none is set.
     */
    public synchronized boolean isEventDataAvailable() {
        MyBugfender.Log.d(TAG, "isEventDataAvailable", 4);
        if (smartDevice != null) {
            return smartDevice.isEventDataAvailable();
        }
        return false;
    }

    /**
     * Starts a local event download: dataType 1 and the start time are kept so a failure or
     * disconnect can be logged with them. The response arrives in onData or onCommandData.
     */
    public synchronized void downloadData() {
        MyBugfender.Log.d(TAG, "downloadData", 4);
        eventCounter = -1;
        dataState = new DataState();
        dataState.dataType = 1;
        dataState.downloadStartTime = System.currentTimeMillis();
        executeCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null, fetchDataTimeout);
    }

    /**
     * Cancelling and disconnecting both end in restartDisconnect, which logs any pending download
     * as failed and restarts the device.
     */
    public synchronized void cancelDownloadData() {
        MyBugfender.Log.d(TAG, "cancelDownloadData", 4);
        restartDisconnect();
    }

    public synchronized void disconnectDevice() {
        MyBugfender.Log.d(TAG, "disconnectDevice", 4);
        restartDisconnect();
    }

    public synchronized boolean isRemoteCommandsAvailable() {
        if (smartDevice == null || context == null) {
            return false;
        }
        return smartDevice.isRemoteCommandsAvailable(context);
    }

    public SmartDevice getSmartDevice() {
        return smartDevice;
    }

    /**
     * A null list counts as empty.
     */
    private synchronized int getRemoteCommandsCount() {
        return (remoteCommands == null) ? 0 : remoteCommands.size();
    }

    /**
     * Public entry point: passes true so RCIndex and RCCount are reset for a new run.
     */
    public synchronized void executeRemoteCommands() {
        executeRemoteCommands(true);
    }

    /**
     * Each call handles only the first pending command; later ones run when updateCommandStatus
     * calls back here with CheckRCCount false, keeping the progress counters.
     */
    private synchronized void executeRemoteCommands(boolean CheckRCCount) {
        if(context==null || smartDevice==null || smartDeviceManager ==null ||smartCallback==null){
            return;
        }
        try {
            // Ids from the previous command are cleared so a late response can't match it.
            smartDeviceCommandId = 0;
            deviceCommandId = 0;
            commandId = 0;

            // A dropped link ends the run with DEVICE_DISCONNECTED before anything is read from
            // SQLite.
            if(smartDeviceManager!=null && smartDeviceManager.isDisconnected()){
                if(mHandler!=null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (smartCallback != null) {
                                smartCallback.onRemoteCommandsExecutionFinished(getSmartDevice(), RemoteCommandStatusCode.DEVICE_DISCONNECTED, "Device Disconnected");
                            }
                        }
                    });
                }
                return;
            }

            // Loads only rows for this MAC whose ExecutedAt is 0; updateCommandStatus sets
            // ExecutedAt on the row it writes before this method is called again.
            remoteCommands = new SqLiteDeviceCommand().load(context, "ExecutedAt = 0 and MacAddress = ?", new String[]{Utils.getRemoveColonMacFormat(smartDevice.getAddress())});

            if (getRemoteCommandsCount() > 0) {
                if (CheckRCCount){
                    RCIndex = 0;
                    RCCount = getRemoteCommandsCount();
                }
                SqLiteDeviceCommand deviceCommand = remoteCommands.get(0);
                byte[] commandBytes = deviceCommand.getCommandBytes();

                // The first byte is the command index. A byte widens to a signed int, so it is
                // masked to 0..255: 0x85 gives -123, then 133, while 0xFF stays -1. An empty array
                // throws here, and the catch below only logs it.
                commandId = commandBytes[0];
                if (commandId != -1) {
                    commandId = (commandId & 0xFF);
                }
                MyBugfender.Log.d(TAG, "Remote CommandId : " + commandId, 4);
                // The id byte is stripped only when a payload follows; a one-byte array is passed
                // on as it is.
                if (commandBytes.length > 1) {
                    commandBytes = Arrays.copyOfRange(commandBytes, 1, commandBytes.length);
                }
                MyBugfender.Log.d(TAG, "RemoteCommand Data Hex : " + Utils.bytesToHex(commandBytes), 4);

                Commands commands = null;
                // Linear search of Commands by index; with no match commands stays null and the
                // else branch records a failure.
                final Commands[] COMMANDS = Commands.values();
                int length = COMMANDS.length;
                for (int i = 0; i < length; i++) {
                    if (COMMANDS[i].getCommandsIndex() == commandId) {
                        commands = COMMANDS[i];
                        MyBugfender.Log.d(TAG, "Remote CommandsSequence : " + commands.getCommandsSequence(), 4);
                        break;
                    }
                }
                // Record ids that updateCommandStatus uses to write the result; getId is narrowed
                // to int.
                deviceCommandId = (int) deviceCommand.getId();
                smartDeviceCommandId = deviceCommand.getSmartDeviceCommandId();

                if(commands!=null) {
                    // Removed from the in-memory list only, to find out whether this is the last
                    // pending command.
                    remoteCommands.remove(0);

                    if (remoteCommands.size() == 0) {
                        MyBugfender.Log.d(TAG,"RemoteCommands Size 0 , So isDeviceConfigurationChangeEnable Enable", 4);
                        isDeviceConfigurationChangeEnable = true;
                    }

                    if (commands == Commands.MODIFY_LAST_READ_EVENT_INDEX) {
                        if(mHandler!=null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (smartCallback != null) {
                                        smartCallback.onUpdate(getSmartDevice(), "Modifying last read event index");
                                    }
                                }
                            });
                        }

                        // Reads the payload as a signed big-endian (high byte first) value: bytes
                        // 0x01, 0x2C give 300 and 0xFF, 0xFE give -2. The payload needs at least
                        // two bytes here.
                        int twoByteCurrentIndex = (short) (((commandBytes[0] & 0xFF) << 8) | (commandBytes[1] & 0xFF));

                        // A negative index is relative to the current event index
                        if (twoByteCurrentIndex < 0) {
                            // Example: current index 500 and payload 0xFF, 0xFE, which is -2, give
                            // 498.
                            int newCurrentLastEventIndex = smartDeviceManager.getCurrentEventIndex() + twoByteCurrentIndex; //Dynamic Current Index
                            int lastReadEventIndex = smartDeviceManager.getLastReadEventIndex();

                            // An index at or below the last read index is not sent; the command is
                            // stored as a success, with both indexes in the message, and the queue
                            // moves on.
                            if (newCurrentLastEventIndex <= smartDeviceManager.getLastReadEventIndex()) {
                                if(mHandler!=null) {
                                    mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (smartCallback != null) {
                                                    smartCallback.onLogUpdate(getSmartDevice(), "Invalid Event Index");
                                                }
                                            }
                                    });
                                }
                                updateCommandStatus(commands, commands.getCommandsIndex(), null, 1, true, "Success : Dynamic Last Read Event Index " + newCurrentLastEventIndex + " is less than current Last Read Event Index " + lastReadEventIndex);
                                return;
                            }
                            // The computed index is re-encoded low byte first: 498, which is
                            // 0x01F2, becomes 0xF2, 0x01. A non-negative index keeps the payload
                            // as received.
                            commandBytes = new byte[]
                                    {(byte) (newCurrentLastEventIndex & 0xFF), (byte) ((newCurrentLastEventIndex >> 8) & 0xFF)};//Low Byte First
                        }
                    }

                    MyBugfender.Log.d(TAG, "Preparing data", 4);
                    // DFU and STM_DFU are stored as failed without being sent; with forWebCommands
                    // true the queue still advances to the next command.
                    if (commands == Commands.DFU) {
                        updateCommandStatus(commands, commands.getCommandsIndex(), null, 0, true, "Fail: FaultyDevice App not supported DFU Remote Command.");
                        return;
                    } else if (commands == Commands.STM_DFU) {
                        updateCommandStatus(commands, commands.getCommandsIndex(), null, 0, true, "Fail: FaultyDevice App not supported STM DFU Remote Command.");
                        return;
                    }

                    // A remote FETCH_DATA gets a DataState too, so a disconnect or an empty result
                    // is logged with its start time.
                    if (commands == Commands.FETCH_DATA) {
                        dataState = new DataState();
                        dataState.dataType = 1;
                        dataState.downloadStartTime = System.currentTimeMillis();
                    }
                    // Example: MODIFY_LAST_READ_EVENT_INDEX is shown as MODIFY LAST READ EVENT
                    // INDEX.
                    final String commandNameFormatted = commands.toString().replace("_", " ");

                    if(mHandler!=null) {
                        mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (smartCallback != null) {
                                        smartCallback.onUpdate(getSmartDevice(), "Executing command:" + commandNameFormatted);
                                    }
                                }
                        });
                    }

                    // The response is matched against commandId in onData or onCommandData, which
                    // then call updateCommandStatus; if no response arrives, cancelCommand does so
                    // after remoteCommandTimeout.
                    executeCommand(commands, commandBytes, remoteCommandTimeout);
                } else {
                    MyBugfender.Log.d(TAG, "executeRemoteCommands RemoteCommand not supported in SDK", 4);
                    remoteCommands.remove(0);
                    if (remoteCommands.size() == 0) {
                        MyBugfender.Log.d(TAG,"RemoteCommands Size 0 , So isDeviceConfigurationChangeEnable Enable", 4);
                        isDeviceConfigurationChangeEnable = true;
                    }
                    if(mHandler!=null) {
                        mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (smartCallback != null) {
                                        smartCallback.onLogUpdate(getSmartDevice(), "Invalid Remote Command, Not supported by SDK");
                                    }
                                }
                        });
                    }
                    // With a null command the message is stored as plain text rather than wrapped
                    // in JSON, and the raw commandId identifies it.
                    updateCommandStatus(null, commandId, null, 0, true, "Fail: Invalid Remote command, Not supported by SDK");

                }
            } else {
                MyBugfender.Log.d(TAG, "executeRemoteCommands RemoteCommand not available", 4);
                if(mHandler!=null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (smartCallback != null) {
                                smartCallback.onRemoteCommandsExecutionFinished(getSmartDevice(), RemoteCommandStatusCode.REMOTECOMMAND_NOT_AVAILABLE, "Remote Command not available");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception above ends the run after logging, with no callback to the caller.
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Acts only while a remote command is awaiting its response: it stores that command as failed
     * with msg and returns true. Otherwise it returns false and the caller reports the problem
     * itself.
     */
    private synchronized boolean isCancelRemoteCommand(final Commands currentCommand,String msg) {
        if (smartDeviceCommandId != 0 && commandId != 0 && currentCommand != null) {
            // A hub firmware upgrade is recorded under DFU.
            if (currentCommand == Commands.DEVICE_FW_UPGRADE_USING_HUB) {
                updateCommandStatus(Commands.DFU, Commands.DFU.getCommandsIndex(), null, 0, true, (("Fail: " + currentCommand) == null) ? "Current Command Null : " + msg : Commands.DFU.toString() + " : " + msg);
            } else {
                updateCommandStatus(currentCommand, currentCommand.getCommandsIndex(), null, 0, true, (("Fail: " + currentCommand) == null) ? "Current Command Null : " + msg : currentCommand.toString() + " : " + msg);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes one remote command's result to SQLite, reports it, then starts the next command.
     * Returns true only when the last command has finished; it returns false when no command is
     * active, after an exception, or once the next command has been started.
     */
    private synchronized boolean updateCommandStatus(Commands command, int CommandsIndex, ArrayList<CommandDataModel> listData
            , int statusId, final boolean forWebCommands, String message) {
        MyBugfender.Log.d(TAG, "updateCommandStatus > Message : " + message , 3);
        JSONObject jsonObject = null;
        try {
            if (context != null && mHandler!=null && (smartDevice != null) && (smartCallback != null)) {
                // The timer is cleared first so a command whose result is being stored can't also
                // time out.
                mHandler.removeCallbacks(cancelCommand);
                // commandId 0 means no remote command is active, as with responses to local
                // commands; nothing is written.
                if (commandId == 0) {
                    MyBugfender.Log.d(TAG, "Invalid CommandId", 4);
                    return false;
                }
                if (command != null) {
                    // A response list becomes the stored result as JSON. Otherwise the message is
                    // wrapped as a one-item list titled Status, carrying the given status id. With
                    // a null command the message stays as given.
                    if (listData != null && listData.size() > 0) {
                        message = new Gson().toJson(listData);
                        if (commandId == 0) {
                            commandId = CommandsIndex;
                        }
                    } else if (message != null) {
                        ArrayList<CommandDataModel> listDataTemp = new ArrayList<>();
                        CommandDataModel commandDataModel = new CommandDataModel();
                        commandDataModel.Command = command;
                        commandDataModel.CommandId = CommandsIndex;
                        commandDataModel.StatusId = statusId;
                        commandDataModel.Data = message;
                        commandDataModel.Title = "Status";
                        listDataTemp.add(commandDataModel);
                        message = new Gson().toJson(listDataTemp);
                        if (commandId == 0) {
                            commandId = CommandsIndex;
                        }
                    }
                }

                SqLiteDeviceCommand deviceCommand = new SqLiteDeviceCommand();
                deviceCommand.setId(deviceCommandId);
                deviceCommand.setSmartDeviceCommandId(smartDeviceCommandId);
                deviceCommand.setIsSuccess((statusId == 1));//if Success is true
                deviceCommand.setResult("" + message);
                deviceCommand.setExecutedAt(Utils.getUnixTime());
                deviceCommand.setMacAddress(Utils.getRemoveColonMacFormat(smartDevice.getAddress()));
                // A row with no server-side command id is identified by the command's type index
                // instead; the JSON below follows the same rule.
                if (smartDeviceCommandId == 0) {
                    deviceCommand.setSmartDeviceTypeCommandId(commandId);
                }
                deviceCommand.setModifiedByUserId(0);
                deviceCommand.updateRecord(context, smartDeviceCommandId);

                jsonObject = new JSONObject();
                jsonObject.put("Id", deviceCommandId);
                jsonObject.put("SmartDeviceCommandId", smartDeviceCommandId);
                jsonObject.put("isSuccess", (statusId == 1));
                jsonObject.put("Result", message);
                jsonObject.put("MacAddress", smartDevice.getAddress());
                if (smartDeviceCommandId == 0) {
                    jsonObject.put("SmartDeviceTypeCommandId", commandId);
                }

                // Incremented after each write, so RCIndex equals the number of results reported
                // in this run.
                RCIndex += 1;
                // Called directly on the current thread, unlike the callbacks this class posts to
                // mHandler.
                smartCallback.onRemoteCommandsExecutionProcess(getSmartDevice(), jsonObject,RCIndex,RCCount);
                if (smartDeviceCommandId == 0) {
                    smartCallback.onUpdate(getSmartDevice(), "Command Log Success : " + ((statusId == 1) ? "true" : "false") + " ....Updating CommandId - " + commandId);
                } else {
                    smartCallback.onUpdate(getSmartDevice(), "Command Log Success : " + ((statusId == 1) ? "true" : "false") + " ....Updating SmartDeviceCommandId - " + smartDeviceCommandId);
                }
                // Cleared before the next command starts, so a late response to this one no longer
                // matches.
                smartDeviceCommandId = 0;
                deviceCommandId = 0;
                commandId = 0;

                if (forWebCommands) {
                    // The flag was set when this command was taken as the last one; it is cleared
                    // and the run ends here. Otherwise the queue is reloaded with the progress
                    // counters kept.
                    if(isDeviceConfigurationChangeEnable){
                        isDeviceConfigurationChangeEnable = false;
                        smartCallback.onRemoteCommandsExecutionFinished(getSmartDevice(), RemoteCommandStatusCode.REMOTECOMMAND_EXECUTION_FINISH, "Remote Command Execution Finish");
                        return true;
                    }
                    executeRemoteCommands(false);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return false;
    }

    /**
     * True from onConnect until the next connectDevice call; onDisconnect does not clear it.
     */
    public boolean isConnectedOrNot() {
        return isConnectedOrNot;
    }

    @Override
    public void onConnect(final SmartDevice smartDevice) {
        // Firmware is read once per connection and kept for timeout and failure messages.
        isConnectedOrNot = true;
        MyBugfender.Log.d(TAG, "onConnect : " + smartDevice.getAddress(), 3);
        currentFW = smartDeviceManager.getFirmwareNumber();
        if(mHandler!=null) {
            mHandler.post(() -> {
                if (smartCallback != null && smartDeviceManager!=null) {
                    smartCallback.onUpdateFirmwareNumber(getSmartDevice(), smartDeviceManager.getFirmwareNumber());
                }
                if (smartCallback != null) {
                    smartCallback.onDeviceConnected(smartDevice);
                }
            });
        }
    }

    @Override
    public void onConnectStateChange(SmartDevice smartDevice, String status, Boolean notify) {
        MyBugfender.Log.w(TAG, "onConnectStateChange " + smartDevice.getAddress() + " Message : " + status + " Failure : " + notify, 3);
        // Forwarded at once on the calling thread, not through mHandler.
        if (smartCallback != null) {
            smartCallback.onUpdate(smartDevice, status);
        }
    }

    @Override
    public void onDisconnect(final SmartDevice smartDevice) {
        MyBugfender.Log.d(TAG, "onDisconnect : " + smartDevice.getAddress(), 3);
        if(mHandler!=null) {
            mHandler.removeCallbacks(cancelCommand);
        }
        // Must run before resetFlag: it logs any download in progress as interrupted, and
        // resetFlag would otherwise drop dataState unlogged.
        dataStateSaved();
        resetFlag();
        if(mHandler!=null) {
            // A remote command in progress is stored as failed, which moves the queue on;
            // executeRemoteCommands then ends the run with DEVICE_DISCONNECTED when the manager
            // reports the link down.
            isCancelRemoteCommand(mCurrentCommand, "Disconnect Device");

            mHandler.post(() -> {
                if (smartCallback != null) {
                    smartCallback.onDeviceDisconnected(smartDevice);
                }
            });
        }
    }

    /**
     * Runs on the disconnect paths. A pending download is logged with a reason chosen by its type,
     * with 2 treated as an image download, and an event download of type 1 also reports
     * onDataDownloaded as failed. The save clears dataState, so each download is logged once.
     */
    private void dataStateSaved() {
        if (dataState != null) {
            if (dataState.dataType == 1) {
                saveDataUploadDownloadLog(DataDownloadFailureReason.DEVICE_DISCONNECTED_WHILE_DATA_DOWNLOADING);
                if(mHandler!=null) {
                    mHandler.post(() -> {
                        if (smartCallback != null) {
                            smartCallback.onDataDownloaded(getSmartDevice(), false, null, eventCounter);
                        }
                    });
                }
            } else if (dataState.dataType == 2) {
                saveDataUploadDownloadLog(DataDownloadFailureReason.DEVICE_DISCONNECTED_WHILE_IMAGE_DOWNLOADING);
            } else {
                saveDataUploadDownloadLog(DataDownloadFailureReason.DEVICE_DISCONNECTED_WHILE_DATA_DOWNLOADING);
            }
        }
    }

    @Override
    public void onData(SmartDevice smartDevice, Commands command, final ArrayList<BLETagModel> listData, ByteArrayOutputStream rawData) {
        MyBugfender.Log.d(TAG, "onData", 4);
        if(mHandler==null || smartCallback ==null){
            return;
        }
        mHandler.removeCallbacks(cancelCommand);
        int recordCount = 0;
        try {
            // Each record is 16 bytes: 80 bytes give 5 records, and 90 bytes also give 5. A null
            // stream leaves the count at 0.
            recordCount = (rawData.toByteArray().length / 16);
        } catch (final Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        MyBugfender.Log.d(TAG, "onData Command Value : " + command.getCommandsIndex() +" CommandId : "+commandId, 4);

        // Only a remote FETCH_DATA matches commandId here; its status is written after the data is
        // stored.
        if (command.getCommandsIndex() == commandId) {
            if (command == Commands.FETCH_DATA) {
                if (recordCount > 0) {
                    saveDataInLocalDb(recordCount, rawData);
                    updateCommandStatus(command, command.getCommandsIndex(), null, 1, true, "Success: FETCH_DATA successfully Downloaded");
                } else {
                    saveDataUploadDownloadLog(DataDownloadFailureReason.RECORD_COUNT_0);
                    smartCallback.onUpdate(getSmartDevice(), "No data found.");
                    updateCommandStatus(command, command.getCommandsIndex(), null, 1, true, "Success: FETCH_DATA successfully But Data Not Found");
                }
            }
        } else if (command == Commands.READ_AVAILABLE_UNREAD_EVENT) {
            // A local download: the record count becomes eventCounter for the callbacks.
            eventCounter = recordCount;
            if (recordCount > 0) {
                saveDataInLocalDb(recordCount, rawData);
                MyBugfender.Log.d(TAG, "Executing erase data command", 4);
                // The device's events are erased only after they are saved; the erase response
                // then triggers the clock update in onCommandData.
                executeCommand(Commands.ERASE_EVENT_DATA, null, eraseDataTimeout);
                // Success is reported 2000 ms later, whatever the erase result.
                mHandler.postDelayed(() -> {
                    if (smartCallback != null) {
                        smartCallback.onDataDownloaded(getSmartDevice(), true, listData, eventCounter);
                    }
                }, 2 * 1000);
            } else {
                saveDataUploadDownloadLog(DataDownloadFailureReason.RECORD_COUNT_0);
                MyBugfender.Log.d(TAG, "No data found.", 4);
                // With no records the caller is told, and the device is restarted through
                // restartDisconnect.
                mHandler.post(() -> {
                    if (smartCallback != null) {
                        smartCallback.onDataDownloaded(getSmartDevice(), false, null, eventCounter);
                        restartDisconnect();
                    }
                });
            }
        }
    }

    /**
     * Armed by executeCommand and onDataProgress. When it fires, an active remote command is
     * stored as failed, which moves the queue on; otherwise onFailReason names the timed-out
     * command together with both firmware numbers.
     */
    private Runnable cancelCommand = new Runnable() {
        @Override
        public void run() {
            MyBugfender.Log.d(TAG, "cancelCommand");
            if (!isCancelRemoteCommand(mCurrentCommand, "Command Timed out")) {
                mHandler.post(() -> {
                    if (smartCallback != null) {
                        smartCallback.onFailReason(getSmartDevice(), mCurrentCommand.toString() + ": Timed out Server FW : " + serverFW + " Smart Device FW : " + currentFW, true, true, true);
                    }
                });
            }
        }
    };

    @Override
    public synchronized void onDataProgress(SmartDevice smartDevice, int currentIndex, int totalCount) {
        if(mHandler==null || smartCallback ==null){
            return;
        }
        mHandler.removeCallbacks(cancelCommand);
        // Each progress step restarts the timeout, so fetchDataTimeout limits the gap between
        // steps rather than the whole transfer. Example: at step 3 of 10 the timer restarts; at 10
        // of 10 none is left armed.
        if (currentIndex < totalCount) {
            mHandler.postDelayed(cancelCommand, fetchDataTimeout);
        }
        if (currentIndex == totalCount) {
            mHandler.removeCallbacks(cancelCommand);
        }
        // Forwarded directly, not posted.
        smartCallback.onDataProgress(getSmartDevice(), currentIndex, totalCount);
    }

    @Override
    public void onCommandData(SmartDevice smartDevice, ArrayList<CommandDataModel> listData, ByteArrayOutputStream rawData) {
        MyBugfender.Log.d(TAG, "onCommandData", 4);
        if(mHandler==null){
            return;
        }
        mHandler.removeCallbacks(cancelCommand);

        // Without a manager only a failure is reported; nothing else in this method runs.
        if(smartDeviceManager==null) {
            mHandler.post(() -> {
                if (smartCallback != null) {
                    smartCallback.onFailReason(getSmartDevice(),"Connection Manager Null Server FW : " + serverFW + " Smart Device FW : " + currentFW, false, true, true);
                }
            });
            return;
        }

        if(listData != null && context != null && listData.size() > 0) {
            // Only the first entry's Command decides how the list is handled; the other entries
            // carry details such as Total event.
            CommandDataModel commandData = listData.get(0);
            MyBugfender.Log.d(TAG, "onCommandData Device : " + this.smartDevice.getSerialNumber() + " Command Value : " + commandData.Command.getCommandsIndex() +" CommandId : "+commandId, 4);

            if (commandData.Command.getCommandsIndex() == commandId) {
                if (commandData.Command == Commands.FETCH_DATA) {
                    // Success with details: the Total event count is read, and a non-numeric Data
                    // value throws out of this method.
                    if (commandData.StatusId == 1 && listData.size() > 1) {
                        MyBugfender.Log.d(TAG,this.smartDevice.getSerialNumber()+  " FETCH_DATA StatusId 1", 4);
                        int totalCount = 0;
                        for (CommandDataModel itemData : listData) {
                            if (itemData.Command == Commands.FETCH_DATA && itemData.Title.equalsIgnoreCase("Total event")) {
                                totalCount = Integer.parseInt(itemData.Data);
                                eventCounter = totalCount;
                            }
                        }
                        MyBugfender.Log.d(TAG, String.format(""+this.smartDevice.getSerialNumber()+" : Fetching %d records...", totalCount), 4);
                        // A non-zero count means the records follow in onData, which stores them
                        // and writes the status, so nothing is written yet.
                        if (totalCount != 0) {
                            return;
                        } else {
                            // Zero events are logged as a failure reason, and the status below is
                            // still written as received.
                            saveDataUploadDownloadLog(DataDownloadFailureReason.FETCH_DATA_RECORD_0);
                        }
                    } else {
                        saveDataUploadDownloadLog(DataDownloadFailureReason.FETCH_DATA_COMMAND_FAILED);
                    }

                }
                // The whole list is stored as JSON. When this was the last remote command the
                // method stops here; otherwise the local-command checks below also run.
                if (updateCommandStatus(commandData.Command, commandData.Command.getCommandsIndex(), listData, commandData.StatusId, true, null)) {
                    return;
                }
            }

            // Answer to the download started by downloadData. A non-zero count needs nothing here,
            // since the records arrive in onData; a zero count or a failed command ends the
            // download and restarts the device.
            if (commandData.Command == Commands.READ_AVAILABLE_UNREAD_EVENT) {
                if (commandData.StatusId == 1 && listData.size() > 1) {
                    int totalCount = 0;
                    for (CommandDataModel itemData : listData) {
                        if (itemData.Command == Commands.READ_AVAILABLE_UNREAD_EVENT && itemData.Title.equalsIgnoreCase("Total event")) {
                            totalCount = Integer.parseInt(itemData.Data);
                        }
                    }
                    MyBugfender.Log.d(TAG, String.format(""+this.smartDevice.getSerialNumber()+" : Fetching %d records...", totalCount), 4);
                    if (totalCount == 0) {
                        saveDataUploadDownloadLog(DataDownloadFailureReason.RECORD_COUNT_0);
                        MyBugfender.Log.d(TAG, ""+this.smartDevice.getSerialNumber()+" : No record found.", 4);
                        mHandler.post(() -> {
                            if (smartCallback != null) {
                                smartCallback.onDataDownloaded(getSmartDevice(), false, null, eventCounter);
                                restartDisconnect();
                            }
                        });
                    }
                } else {
                    saveDataUploadDownloadLog(DataDownloadFailureReason.UNREAD_EVENT_COMMAND_FAILED);
                    MyBugfender.Log.d(TAG, ""+this.smartDevice.getSerialNumber()+" : Unread Event Command Failed.", 4);
                    mHandler.post(() -> {
                        if (smartCallback != null) {
                            smartCallback.onDataDownloaded(getSmartDevice(), false, null, eventCounter);
                            restartDisconnect();
                        }
                    });
                }
            } else if (commandData.Command == Commands.ERASE_EVENT_DATA) {
                mHandler.removeCallbacks(cancelCommand);
                if (commandData.StatusId == 1) {
                    MyBugfender.Log.d(TAG, ""+this.smartDevice.getSerialNumber()+" : Data Erased.", 4);
                } else {
                    MyBugfender.Log.d(TAG, ""+this.smartDevice.getSerialNumber()+" : Data  Not Erased.", 4);
                }
                // The clock is set whatever the erase result; a timeout of 0 means no timer is
                // armed for it.
                executeCommand(Commands.SET_REAL_TIME_CLOCK, SmartDeviceUtils.getCurrentTimeUtc(smartDeviceManager.getDevice()), 0);
            } else if (commandData.Command == Commands.SET_DEEP_SLEEP) {
                // Reports true when the device accepted the sleep setting.
                mHandler.post(() -> {
                    if (smartCallback != null) {
                        smartCallback.onDisableDeepSleep(getSmartDevice(), (commandData.StatusId == 1));
                    }
                });
            } else if (commandData.Command == Commands.SET_DEVICE_IN_DFU) {
                // A device that entered DFU mode is disconnected without checking the connect
                // state; a refusal goes to onFailReason.
                if (commandData.StatusId == 1) {
                    MyBugfender.Log.w(TAG, "onCommandData SET_DEVICE_IN_DFU True", 4);
                    disconnect(false);
                } else {
                    mHandler.post(() -> {
                        if (smartCallback != null) {
                            smartCallback.onFailReason(getSmartDevice(),"Put Device on DFU Fail Server FW : " + serverFW + " Smart Device FW : " + currentFW, true, true, true);
                        }
                    });
                }
            } else if (commandData.Command == Commands.SET_REAL_TIME_CLOCK) {
                if (commandData.StatusId == 1) {
                    MyBugfender.Log.d(TAG, "Clock Set", 4);
                } else {
                    MyBugfender.Log.d(TAG, "Clock Not Set", 4);
                }
            }
        }
    }

    @Override
    public synchronized void onImageDownloadProgress(final SmartDevice smartDevice, final int currentPacketId, final int totalPacketCount) {
    }

    @Override
    public synchronized void onImageDownloadCompleted(final SmartDevice smartDevice, boolean isSuccess, final ByteArrayOutputStream collectedData) {
    }

    @Override
    public synchronized void onUpdate(final SmartDevice smartDevice, String message) {
        MyBugfender.Log.d(TAG, "onUpdate : "+message, 4);
        try {
            if (!TextUtils.isEmpty(message) && smartCallback != null) {
                // A message starting with onLogUpdate goes to onLogUpdate without the prefix, so
                // onLogUpdate  Sync done becomes Sync done. Other messages pass through unchanged,
                // and empty ones are dropped.
                if (message.startsWith("onLogUpdate")) {
                    int index = message.indexOf("onLogUpdate");
                    if (index == 0) {
                        index += "onLogUpdate".length();
                    }
                    smartCallback.onLogUpdate(getSmartDevice(), message.substring(index).trim());
                } else {
                    smartCallback.onUpdate(getSmartDevice(), message);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    @Override
    public void onUpdateRssi(final SmartDevice smartDevice, final int rssi, final int batteryCapacity, final double batteryVoltage, final String lowBatteryMessage) {
        // Posted to the main thread, like most callbacks here.
        if(mHandler!=null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (smartCallback != null) {
                        smartCallback.onUpdateRssi(getSmartDevice(), rssi, batteryCapacity, batteryVoltage, lowBatteryMessage);
                    }
                }
            });
        }
    }

    /**
     * Every send goes through here. The work is posted after commandDelay; the posted runnable
     * records mCurrentCommand, replaces any armed timeout with one of timeout ms, or none when
     * timeout is 0 or less, and then sends. Example: RESTART_DEVICE uses -1, so no timeout.
     */
    private synchronized void executeCommand(final Commands command, final byte[] receivedCommandBytes, final int timeout) {
        MyBugfender.Log.d(TAG, "executeCommand : " + command.getCommandsIndex(), 4);
        if(mHandler!=null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mCurrentCommand = command;
                    if(mHandler!=null) {
                        mHandler.removeCallbacks(cancelCommand);
                        if (timeout > 0) {
                            mHandler.postDelayed(cancelCommand, timeout);
                        }
                        smartDeviceManager.sendCommand(command, receivedCommandBytes);
                    }
                }
            }, commandDelay);
        }
    }

    /**
     * Logs any pending download as failed, clears the timer and, while still connected, sends
     * RESTART_DEVICE with no timeout; the link itself is not closed here.
     */
    public synchronized void restartDisconnect() {
        MyBugfender.Log.d(TAG, "disconnect", 4);
        try {
            dataStateSaved();
            resetFlag();
            if(mHandler!=null) {
                mHandler.removeCallbacks(cancelCommand);
            }
            if (smartDeviceManager != null && smartDeviceManager.isConnected()) {
                MyBugfender.Log.d(TAG,"restartDevice", 3);
                executeCommand(Commands.RESTART_DEVICE, null, -1);
            }
        } catch (final Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Same cleanup as restartDisconnect, then the manager closes the link, with checkConnectState
     * passed on unchanged.
     */
    public synchronized void disconnect(boolean checkConnectState) {
        MyBugfender.Log.d(TAG, "disconnect", 4);
        try {
            dataStateSaved();
            resetFlag();
            if(mHandler!=null) {
                mHandler.removeCallbacks(cancelCommand);
            }
            if (smartDeviceManager != null) {
                smartDeviceManager.disconnect(checkConnectState);
            }
        } catch (final Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Stores one download's raw bytes with their counts and times. dataState is consumed here, so
     * a later disconnect does not log the finished download as failed. Example: 160 bytes are
     * saved with length 160 and count 10.
     */
    private synchronized void saveDataInLocalDb(int recordCount, ByteArrayOutputStream collectedData) {
        MyBugfender.Log.d(TAG, "saveDataInLocalDb", 3);
        if (smartDevice == null || context == null) {
            return;
        }
        MyBugfender.Log.d(TAG, recordCount + " records. Saving in local DB", 4);
        SqLiteDeviceData deviceData = new SqLiteDeviceData();
        deviceData.setMacAddress(smartDevice.getAddress());
        deviceData.setData(collectedData.toByteArray());
        if (dataState != null) {
            deviceData.setDownloadStartTime(String.valueOf(dataState.downloadStartTime));
            dataState = null;
        }
        deviceData.setDownloadFinishTime(String.valueOf(System.currentTimeMillis()));
        deviceData.setDownloadFailureReason("");
        deviceData.setDownloadDataLength(String.valueOf(collectedData.toByteArray().length));
        deviceData.setDownloadRecordCount(String.valueOf(recordCount));
        deviceData.save(context);
        MyBugfender.Log.d(TAG, "Device data saved", 4);
    }

    /**
     * Records a download that produced no data, with counts of 0. The data type and start time are
     * set only when a download was pending, and that download state is then consumed.
     */
    private synchronized void saveDataUploadDownloadLog(String failureReason) {
        MyBugfender.Log.d(TAG,"saveDataUploadDownloadLog", 3);
        if (smartDevice == null || context == null) {
            return;
        }
        SqLiteDataUploadDownloadLog log = new SqLiteDataUploadDownloadLog();
        log.setMacAddress(smartDevice.getAddress());
        if (dataState != null) {
            log.setDataType(dataState.dataType);
            log.setDownloadStartTime(String.valueOf(dataState.downloadStartTime));
            dataState = null;
        }
        log.setDownloadFinishTime(String.valueOf(System.currentTimeMillis()));
        log.setDownloadFailureReason(failureReason);
        log.setDownloadDataLength("0");
        log.setDownloadRecordCount("0");
        log.save(context);
        MyBugfender.Log.d(TAG, "Device data upload download saved", 4);
    }

    /**
     * Groups flat title and data entries into one JSON object per image: image_number starts a new
     * object, and image_sequence_number appends it. Example: entries 2, ok, 1024, 7 give
     * ImageNumber 2, ImageStatus ok, ImageFileSize 1024, ImageSequenceNumber 7. A parse error
     * stops the loop and keeps the objects already added.
     */
    private synchronized JSONArray getImageSequenceTableJsonArray(ArrayList<CommandDataModel> listData) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            if (listData != null) {
                for (CommandDataModel commandModel : listData) {
                    if (commandModel.Title.equals("image_number")) {
                        jsonObject = new JSONObject();
                        jsonObject.put("ImageNumber", Integer.parseInt(commandModel.Data));
                    } else if (commandModel.Title.equals("image_status")) {
                        jsonObject.put("ImageStatus", commandModel.Data);
                    } else if (commandModel.Title.equals("image_file_size")) {
                        jsonObject.put("ImageFileSize", Integer.parseInt(commandModel.Data));
                    } else if (commandModel.Title.equals("image_sequence_number")) {
                        jsonObject.put("ImageSequenceNumber", Integer.parseInt(commandModel.Data));
                        jsonArray.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return jsonArray;
    }

    /**
     * Returns 0 once the manager has been destroyed.
     */
    public float getFirmwareNumber() {
        if (smartDeviceManager != null) {
            return smartDeviceManager.getFirmwareNumberFloat();
        }
        return 0.00f;
    }

    public SmartDeviceManager getSmartDeviceManager() {
        return smartDeviceManager;
    }

    /**
     * Payload 1 here and 0 in setDeepSleep; the result comes back through onDisableDeepSleep.
     */
    public void disableDeepSleep() {
        executeCommand(Commands.SET_DEEP_SLEEP, new byte[]{1}, defaultCommandTimeout);
    }


    public void setDeepSleep() {
        executeCommand(Commands.SET_DEEP_SLEEP, new byte[]{0}, defaultCommandTimeout);
    }

    /**
     * Only asks the device to enter DFU mode; onCommandData disconnects on success.
     */
    public void performFirmwareUpgrade() {
        executeCommand(Commands.SET_DEVICE_IN_DFU, null, defaultCommandTimeout);
    }

    /**
     * Cancels a pending command timeout, then clears the handler and callback so runnables
     * already posted, which check these fields, do nothing.
     */
    public void onDestroy() {
        try {
            if (smartDeviceManager != null) {
                smartDeviceManager.onDestroy();
                smartDeviceManager = null;
            }
            smartCallback = null;
            if (mHandler != null) {
                mHandler.removeCallbacks(cancelCommand);
            }
            mHandler = null;
            mCurrentCommand = null;
            smartDevice = null;
            context = null;
            // dataState is cleared without being logged, so a download still in progress at this
            // point is not recorded as failed.
            resetFlag();
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * dataType 1 marks an event download, the only type set in this class, while dataStateSaved
     * also handles 2 as an image download. downloadStartTime is in epoch milliseconds.
     */
    private class DataState {
        private int dataType = 0;
        private long downloadStartTime = 0;
    }
}
