/*
 * Runs a Bluetooth LE scan and passes each result to the shared name parser, together with a
 * validator that permits only the signed-in user's customer id. Any result that yields an
 * identifier is reported to the device info controller with its RSSI and address. One process-wide
 * instance holds the app context, the validator, the single scan callback and the running scanner.
 * startScan stops any running scan before it starts, and stopScan ends the scan through the stored
 * scanner with that same callback. setRecognizeBeaconAsController(false) makes onSeen drop
 * advertisements that carry the iBeacon manufacturer data.
 */
package com.brivibex.elstat.nexo.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.ownership.DefaultCustomerPermissionValidator;
import com.bugfender.sdk.MyBugfender;

/**
 * Scans for Gen2 controllers of the signed-in customer and notes each one seen (address,
 * commissioning) in DeviceInfoController.
 */
public class NexoBleDeviceScanner {
    private static final String TAG = "NexoBleDeviceScanner";
    /** Manufacturer id under which iBeacon frames are advertised. */
    private static final int IBEACON_MANUFACTURER_ID = 0x004C;

    private static NexoBleDeviceScanner instance;

    private final Context appContext;
    private final NexoBleDeviceParser.CustomerPermissionValidator validator;
    /**
     * Volatile, so a change made from any thread is seen by onSeen without taking the object's
     * lock.
     */
    private volatile boolean recognizeBeaconAsController = true;
    private BluetoothLeScanner scanner;

    /**
     * One callback object for the whole life of the instance, because stopScan must pass the same
     * object that startScan registered.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSeen(result);
        }
    };

    private NexoBleDeviceScanner(Context context) {
        appContext = context.getApplicationContext();
        validator = DefaultCustomerPermissionValidator.createInstance(appContext);
    }

    public static synchronized NexoBleDeviceScanner getInstance(Context context) {
        if (instance == null) {
            instance = new NexoBleDeviceScanner(context);
        }
        return instance;
    }

    /** With false, a controller advertising as an iBeacon is not taken as a controller. */
    public void setRecognizeBeaconAsController(boolean recognize) {
        recognizeBeaconAsController = recognize;
    }

    /** Starts a new scan, ending one that runs. Does nothing while Bluetooth is off. */
    public synchronized void startScan() {
        // Runs first, so a scan already registered with this callback ends before the callback is
        // registered again; the lock is reentrant, so this nested call does not block.
        stopScan();
        BluetoothAdapter adapter = NexoBleManager.getInstance(appContext).getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, so this check runs before the
        // scanner is kept; scanner stays null and a later stopScan does nothing.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            MyBugfender.Log.w(TAG, "Bluetooth is off: no scan", android.util.Log.WARN);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(callback);
    }

    /** Ends the scan, if one runs. */
    public synchronized void stopScan() {
        if (scanner != null) {
            scanner.stopScan(callback);
            // Cleared so that a second stopScan, or the one at the start of startScan, does not
            // stop the same scan twice.
            scanner = null;
        }
    }

    private void onSeen(ScanResult result) {
        // Only drops a result when the flag is false and its scan record has manufacturer data
        // under that id; results without a scan record go on to parsing.
        if (!recognizeBeaconAsController && result.getScanRecord() != null
                && result.getScanRecord().getManufacturerSpecificData(IBEACON_MANUFACTURER_ID) != null) {
            return;
        }
        // Prefers the name in the advertisement and falls back to the device's own name, which may
        // still be null.
        String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                ? result.getScanRecord().getDeviceName() : result.getDevice().getName();
        NexoIdentifier identifier = NexoBleDeviceParserProvider.getInstance().parseBluetoothName(appContext,
                result.getScanRecord(), result.getRssi(), result.getDevice(), name, validator);
        // A null identifier means the parser gave nothing for this result, and nothing is
        // recorded.
        if (identifier != null) {
            DeviceInfoController.getInstance(appContext).getSync()
                    .notifyOfSeenDevice(identifier, result.getRssi(), result.getDevice().getAddress());
        }
    }
}
