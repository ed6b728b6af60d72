package com.zendeto.androidlelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;
import com.zendeto.androidlelibrary.reader.BinaryReader;
import com.zendeto.androidlelibrary.reader.DataParserV2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Talks to one controller over a GATT connection: connects, logs in with the device's password,
 * sends commands and hands the replies to a SmartDeviceCallback on the main thread.
 *
 * <h3>Wire format</h3>
 * The controller offers the service {@link #SERVICE_UUID} with two characteristics: the app
 * writes requests to {@link #COMMAND_UUID} (write with response) and the controller answers
 * with notifications on {@link #REPLY_UUID} (enabled through its descriptor {@link #CCCD_UUID}).
 * One write or notification is one frame of at most 20 bytes, so every frame fits the default
 * ATT MTU of 23. Numbers are unsigned and low byte first, MAC addresses are 6 bytes in the
 * written order ("1C:CA:E3:20:00:05" is 1C CA E3 20 00 05).
 * <pre>
 * request          [code][payload]              code = Commands.getCommandsIndex(); the
 *                                               payload is the one given to sendCommand
 * login request    [F0][mode][password UTF-8]   mode 1 for a SmartDevice set to the
 *                                               multi-password form, else 0
 * result           [code][01][status][body]     status 1 done, 0 refused or failed
 * event record     [code][02][16 record bytes]  as DataParserV2 reads them
 * </pre>
 * Result bodies:
 * <pre>
 * F0 login (status 1)                    [current event index u16][last read index u16][firmware ASCII, "1.28"]
 * GET_DFU_MACADDRESS                     [static (DFU) MAC, 6 bytes]
 * READ_AVAILABLE_UNREAD_EVENT,
 * FETCH_DATA                             [record count n u16][current event index u16][last read index u16]
 *                                        followed by n event record frames
 * any other command                      empty
 * </pre>
 * A login refused with status 0 reaches the callback as onUpdate "Password Wrong", and the link
 * is closed. Replies reach onCommandData as CommandDataModel entries that all carry the command,
 * its code and the status: "BLE MACAddress" (the static MAC, "AA:BB:CC:DD:EE:FF") for
 * GET_DFU_MACADDRESS; "Total event", "Current event index" and "Last read event index" for the
 * two reads; otherwise one entry "Status" with "Success" or "Failed". When the records of a read
 * have all arrived, onData gets them raw and parsed.
 */
public class SmartDeviceManager {
    private static final String TAG = "SmartDeviceManager";

    public static final UUID SERVICE_UUID = UUID.fromString("3f1c0001-6b8e-4a0c-9d3e-2c7b5a9e0f10");
    public static final UUID COMMAND_UUID = UUID.fromString("3f1c0002-6b8e-4a0c-9d3e-2c7b5a9e0f10");
    public static final UUID REPLY_UUID = UUID.fromString("3f1c0003-6b8e-4a0c-9d3e-2c7b5a9e0f10");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Code of the login request and its result.
     */
    public static final int LOGIN = 0xF0;
    /**
     * Second byte of a result frame.
     */
    public static final int FRAME_RESULT = 0x01;
    /**
     * Second byte of an event record frame.
     */
    public static final int FRAME_RECORD = 0x02;
    /**
     * Bytes per event record.
     */
    public static final int RECORD_SIZE = 16;

    private enum State { DISCONNECTED, CONNECTING, LOGGING_IN, CONNECTED }

    private final Context context;
    private final boolean parseRecords;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    private SmartDeviceCallback callback;
    private int maxAttempts = 1;
    private int attempt;
    private SmartDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private State state = State.DISCONNECTED;
    private boolean endRequested;
    private boolean writing;
    private CommandData lastCommandData;
    private String firmwareNumber = "";
    private int currentEventIndex;
    private int lastReadEventIndex;
    private Commands downloadCommand;
    private int downloadTotal;
    private ByteArrayOutputStream downloadRaw;

    /**
     * parseRecords true turns downloaded event records into BLETagModels for onData; with false
     * onData gets an empty list beside the raw records.
     */
    public SmartDeviceManager(Context context, SmartDeviceCallback callback, boolean parseRecords) {
        this.context = context;
        this.callback = callback;
        this.parseRecords = parseRecords;
    }

    /**
     * How many times connect tries to reach and log in to the device before it gives up; 1 until
     * set. A refused password is not tried again.
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Connects to the device and logs in with device.getPassword(). Each attempt may take
     * SPreferences.getDeviceConnectionTimeout seconds. The result is onConnect, or onDisconnect
     * when every attempt failed. Ignored while a connection is open or opening.
     */
    public void connect(SmartDevice device) {
        if (state != State.DISCONNECTED) {
            MyBugfender.Log.w(TAG, "connect " + device.getAddress() + ": already " + state, 4);
            return;
        }
        this.device = device;
        attempt = 0;
        endRequested = false;
        firmwareNumber = "";
        downloadRaw = null;
        startAttempt();
    }

    /**
     * True from a successful login until the link is lost.
     */
    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /**
     * True when no connection is open or opening.
     */
    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    /**
     * Closes the link; onDisconnect follows. With checkConnectState true it does so only after a
     * successful login.
     */
    public void disconnect(boolean checkConnectState) {
        if (state == State.DISCONNECTED || (checkConnectState && state != State.CONNECTED)) {
            return;
        }
        endRequested = true;
        handler.removeCallbacks(connectTimeout);
        if (state == State.CONNECTING) {
            closeGatt();
            finish("Disconnected");
        } else {
            gatt.disconnect();
        }
    }

    /**
     * Sends the command with its payload (null for none). The reply arrives through onCommandData,
     * and for the reads also onDataProgress and onData. Nothing is sent unless connected.
     */
    public void sendCommand(Commands command, byte[] payload) {
        if (state != State.CONNECTED) {
            MyBugfender.Log.w(TAG, "sendCommand " + command + ": not connected", 4);
            return;
        }
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[1 + length];
        frame[0] = (byte) command.getCommandsIndex();
        if (length > 0) {
            System.arraycopy(payload, 0, frame, 1, length);
        }
        lastCommandData = new CommandData(frame);
        write(frame);
    }

    /**
     * The last command sent, or null before the first.
     */
    public CommandData getLastCommandData() {
        return lastCommandData;
    }

    /**
     * The device given to the last connect.
     */
    public SmartDevice getDevice() {
        return device;
    }

    /**
     * The firmware version the device reported at login, such as "1.28"; "" before.
     */
    public String getFirmwareNumber() {
        return firmwareNumber;
    }

    /**
     * getFirmwareNumber as a number; 0 when there is none.
     */
    public float getFirmwareNumberFloat() {
        try {
            return Float.parseFloat(firmwareNumber);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Index of the newest event record on the device, as last reported.
     */
    public int getCurrentEventIndex() {
        return currentEventIndex;
    }

    /**
     * Index of the last event record the device counts as read, as last reported.
     */
    public int getLastReadEventIndex() {
        return lastReadEventIndex;
    }

    /**
     * Drops the link without calling back; the manager reports nothing afterwards.
     */
    public void onDestroy() {
        endRequested = true;
        callback = null;
        handler.removeCallbacksAndMessages(null);
        closeGatt();
        state = State.DISCONNECTED;
    }

    private final Runnable connectTimeout = () -> attemptFailed("Connection timed out");

    private void startAttempt() {
        attempt++;
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context, false);
        if (adapter == null) {
            handler.post(() -> finish("Bluetooth is turned off"));
            return;
        }
        state = State.CONNECTING;
        connectState("Connecting", false);
        BluetoothDevice remote = adapter.getRemoteDevice(device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = remote.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = remote.connectGatt(context, false, gattCallback);
        }
        handler.postDelayed(connectTimeout, SPreferences.getDeviceConnectionTimeout(context) * 1000L);
    }

    /**
     * An attempt ended before the login: try again while attempts are left.
     */
    private void attemptFailed(String reason) {
        handler.removeCallbacks(connectTimeout);
        closeGatt();
        if (!endRequested && attempt < maxAttempts) {
            connectState(reason + ", trying again", true);
            startAttempt();
        } else {
            finish(reason);
        }
    }

    private void finish(String reason) {
        handler.removeCallbacks(connectTimeout);
        state = State.DISCONNECTED;
        writeQueue.clear();
        writing = false;
        downloadRaw = null;
        connectState(reason, false);
        if (callback != null) {
            callback.onDisconnect(device);
        }
    }

    private void connectState(String status, boolean retrying) {
        MyBugfender.Log.d(TAG, device.getAddress() + ": " + status, 4);
        if (callback != null) {
            callback.onConnectStateChange(device, status, retrying);
        }
    }

    /**
     * Forgets the GATT client before closing it, so its late callbacks are ignored.
     */
    private void closeGatt() {
        BluetoothGatt closing = gatt;
        gatt = null;
        commandCharacteristic = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    private void onConnectionStateChange(int status, int newState) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            SPreferences.setGattErrorCount(context, SPreferences.getGattErrorCount(context) + 1);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            state = State.LOGGING_IN;
            connectState("Connected", false);
            if (!gatt.discoverServices()) {
                attemptFailed("Service discovery failed");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (state == State.CONNECTED || endRequested) {
                closeGatt();
                finish("Disconnected");
            } else {
                attemptFailed("Connection lost");
            }
        }
    }

    private void onServicesDiscovered(int status) {
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic reply = service == null ? null : service.getCharacteristic(REPLY_UUID);
        commandCharacteristic = service == null ? null : service.getCharacteristic(COMMAND_UUID);
        if (reply == null || commandCharacteristic == null || reply.getDescriptor(CCCD_UUID) == null
                || !gatt.setCharacteristicNotification(reply, true)) {
            attemptFailed("Not a controller");
            return;
        }
        BluetoothGattDescriptor cccd = reply.getDescriptor(CCCD_UUID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
    }

    private void onDescriptorWrite(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attemptFailed("Notifications refused");
            return;
        }
        byte[] password = device.getPassword() == null ? new byte[0] : device.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[2 + password.length];
        frame[0] = (byte) LOGIN;
        frame[1] = (byte) (device.isMultiPasswordEnable() ? 1 : 0);
        System.arraycopy(password, 0, frame, 2, password.length);
        write(frame);
    }

    private void write(byte[] frame) {
        writeQueue.add(frame);
        if (!writing) {
            writeNext();
        }
    }

    private void writeNext() {
        byte[] frame = writeQueue.poll();
        if (frame == null || gatt == null) {
            return;
        }
        writing = true;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(commandCharacteristic, frame,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            commandCharacteristic.setValue(frame);
            started = gatt.writeCharacteristic(commandCharacteristic);
        }
        if (!started) {
            MyBugfender.Log.w(TAG, "write of code " + (frame[0] & 0xFF) + " not started", 4);
            writing = false;
            writeNext();
        }
    }

    private void onReply(byte[] frame) {
        if (frame.length < 3) {
            return;
        }
        int code = frame[0] & 0xFF;
        if (code == LOGIN) {
            onLoginReply(frame);
            return;
        }
        Commands command = null;
        for (Commands c : Commands.values()) {
            if (c.getCommandsIndex() == code) {
                command = c;
            }
        }
        if (command == null || state != State.CONNECTED) {
            return;
        }
        if ((frame[1] & 0xFF) == FRAME_RECORD) {
            onRecord(command, frame);
        } else if ((frame[1] & 0xFF) == FRAME_RESULT) {
            onResult(command, frame);
        }
    }

    private void onLoginReply(byte[] frame) {
        if (state != State.LOGGING_IN) {
            return;
        }
        handler.removeCallbacks(connectTimeout);
        if (frame[2] == 1 && frame.length >= 7) {
            currentEventIndex = uint16(frame, 3);
            lastReadEventIndex = uint16(frame, 5);
            firmwareNumber = new String(frame, 7, frame.length - 7, StandardCharsets.US_ASCII);
            state = State.CONNECTED;
            SPreferences.setGattErrorCount(context, 0);
            MyBugfender.Log.d(TAG, device.getAddress() + ": logged in, firmware " + firmwareNumber, 4);
            if (callback != null) {
                callback.onConnect(device);
            }
        } else {
            endRequested = true;
            if (callback != null) {
                callback.onUpdate(device, "Password Wrong");
            }
            gatt.disconnect();
        }
    }

    private void onResult(Commands command, byte[] frame) {
        int status = frame[2] & 0xFF;
        ArrayList<CommandDataModel> list = new ArrayList<>();
        if (status == 1 && command == Commands.GET_DFU_MACADDRESS && frame.length >= 9) {
            String mac = Utils.getMacFormat(Utils.bytesToHex(Arrays.copyOfRange(frame, 3, 9)));
            list.add(model(command, status, "BLE MACAddress", mac));
        } else if (status == 1 && (command == Commands.READ_AVAILABLE_UNREAD_EVENT || command == Commands.FETCH_DATA)
                && frame.length >= 9) {
            int total = uint16(frame, 3);
            currentEventIndex = uint16(frame, 5);
            lastReadEventIndex = uint16(frame, 7);
            list.add(model(command, status, "Total event", String.valueOf(total)));
            list.add(model(command, status, "Current event index", String.valueOf(currentEventIndex)));
            list.add(model(command, status, "Last read event index", String.valueOf(lastReadEventIndex)));
            if (total > 0) {
                downloadCommand = command;
                downloadTotal = total;
                downloadRaw = new ByteArrayOutputStream();
            }
        } else {
            list.add(model(command, status, "Status", status == 1 ? "Success" : "Failed"));
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(frame, 0, frame.length);
        if (callback != null) {
            callback.onCommandData(device, list, raw);
        }
    }

    private void onRecord(Commands command, byte[] frame) {
        if (downloadRaw == null || command != downloadCommand || frame.length < 2 + RECORD_SIZE) {
            return;
        }
        downloadRaw.write(frame, 2, RECORD_SIZE);
        int received = downloadRaw.size() / RECORD_SIZE;
        if (callback != null) {
            callback.onDataProgress(device, received, downloadTotal);
        }
        if (received < downloadTotal) {
            return;
        }
        ByteArrayOutputStream raw = downloadRaw;
        downloadRaw = null;
        if (command == Commands.READ_AVAILABLE_UNREAD_EVENT) {
            lastReadEventIndex = currentEventIndex;
        }
        ArrayList<BLETagModel> records = new ArrayList<>();
        if (parseRecords) {
            DataParserV2 parser = new DataParserV2();
            byte[] all = raw.toByteArray();
            for (int i = 0; i < all.length; i += RECORD_SIZE) {
                try {
                    BLETagModel record = parser.parse(device.getSmartDeviceType(),
                            new BinaryReader(Arrays.copyOfRange(all, i, i + RECORD_SIZE)));
                    if (record != null) {
                        records.add(record);
                    }
                } catch (RuntimeException e) {
                    MyBugfender.Log.e(TAG, "record " + (i / RECORD_SIZE + 1) + " not readable", e);
                }
            }
        }
        if (callback != null) {
            callback.onData(device, command, records, raw);
        }
    }

    private static CommandDataModel model(Commands command, int status, String title, String data) {
        CommandDataModel model = new CommandDataModel();
        model.Command = command;
        model.CommandId = command.getCommandsIndex();
        model.StatusId = status;
        model.Title = title;
        model.Data = data;
        return model;
    }

    private static int uint16(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) | (frame[offset + 1] & 0xFF) << 8;
    }

    /**
     * Runs every GATT event on the main thread, for the GATT client currently in use only.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g == gatt) {
                    SmartDeviceManager.this.onConnectionStateChange(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    SmartDeviceManager.this.onServicesDiscovered(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    SmartDeviceManager.this.onDescriptorWrite(status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        MyBugfender.Log.w(TAG, "write failed, status " + status, 4);
                    }
                    writing = false;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] frame = value.clone();
            handler.post(() -> {
                if (g == gatt && REPLY_UUID.equals(characteristic.getUuid())) {
                    onReply(frame);
                }
            });
        }

        /**
         * Before Android 13 only this form is called.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };
}
