/*
 * Implements both the scanner callbacks and the device-manager callbacks, and keeps what they
 * report in package-visible fields that tests read after idling the main looper. It records found
 * devices, update messages, counts of finished scans, connects, disconnects and retrying state
 * changes, and the latest command reply, event records, raw bytes and progress. The static helpers
 * grant the Bluetooth permissions and enable the adapter, advance the main looper, and run a short
 * scan to look up a device by its address.
 */
package com.zendeto.androidlelibrary.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records what a scanner and a device manager report, the way the app's callbacks
 * receive it.
 */
class BleRecorder implements ScannerCallback, SmartDeviceCallback {
    /**
     * Devices are kept in the order they were reported, and a device reported twice is added
     * twice.
     */
    final List<SmartDevice> found = new ArrayList<>();
    /**
     * Scan failures are stored here too, as "scan failed " plus the error code, next to the
     * manager's update messages.
     */
    final List<String> updates = new ArrayList<>();
    int scansFinished;
    int connects;
    int disconnects;
    int retries;
    /**
     * Only the latest reply is kept, because each onCommandData call replaces it.
     */
    ArrayList<CommandDataModel> reply;
    ArrayList<BLETagModel> records;
    ByteArrayOutputStream raw;
    String progress;

    /** Bluetooth on and its permissions granted, as after the app's permission flow. */
    static Application bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the adapter is enabled, so scanning and connecting
        // are not blocked.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        return app;
    }

    static void idle(int seconds) {
        // idleFor runs the main-looper tasks scheduled within that time, so scan timeouts and
        // connection timeouts fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Scans for 3 seconds and returns the devices found. */
    static List<SmartDevice> scan(Context context, ScanType type) {
        BleRecorder recorder = new BleRecorder();
        // The scan lasts 3000 ms, so idling 4 seconds lets it end and report onScanFinished before
        // the list is returned.
        new BluetoothLeScanner("test", recorder, context, false, false, true, false).startScanDevice(3000, true, type);
        idle(4);
        return recorder.found;
    }

    static SmartDevice find(Context context, String address) {
        for (SmartDevice device : scan(context, ScanType.SmartDevices)) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        // Returns null when no device advertises at that address during the scan.
        return null;
    }

    @Override
    public void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore store, SmartDevice device,
                              Context context, boolean enableWellington, SmartDeviceModel model) {
        // A report with a null store is ignored, so the list only holds devices that came with a
        // store.
        if (store != null) {
            found.add(device);
        }
    }

    @Override
    public void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore store, Context context, boolean enableWellington) {
        scansFinished++;
    }

    @Override
    public void onScanFailed(BluetoothLeScanner scanner, BluetoothLeDeviceStore store, Context context, boolean enableWellington, int errorCode) {
        updates.add("scan failed " + errorCode);
    }

    @Override
    public void onConnect(SmartDevice device) {
        connects++;
    }

    @Override
    public void onDisconnect(SmartDevice device) {
        disconnects++;
    }

    @Override
    public void onConnectStateChange(SmartDevice device, String status, Boolean retrying) {
        // Only state changes flagged as retrying are counted; a change that is not retrying adds
        // 0.
        retries += retrying ? 1 : 0;
    }

    @Override
    public void onUpdate(SmartDevice device, String message) {
        updates.add(message);
    }

    @Override
    public void onUpdateRssi(SmartDevice device, int rssi, int value1, double value2, String text) {
    }

    @Override
    public void onCommandData(SmartDevice device, ArrayList<CommandDataModel> listData, ByteArrayOutputStream rawData) {
        reply = listData;
    }

    @Override
    public void onData(SmartDevice device, Commands command, ArrayList<BLETagModel> listData, ByteArrayOutputStream rawData) {
        records = listData;
        raw = rawData;
    }

    @Override
    public void onDataProgress(SmartDevice device, int current, int total) {
        // Progress is stored as "current/total"; for example, the second of two records gives
        // "2/2".
        progress = current + "/" + total;
    }

    @Override
    public void onImageDownloadProgress(SmartDevice device, int current, int total) {
    }

    @Override
    public void onImageDownloadCompleted(SmartDevice device, boolean isSuccess, ByteArrayOutputStream data) {
    }
}
