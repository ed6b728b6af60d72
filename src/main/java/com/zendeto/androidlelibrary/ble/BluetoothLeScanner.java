package com.zendeto.androidlelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.bugfender.sdk.MyBugfender;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with the platform Bluetooth LE scanner and reports controllers to a ScannerCallback.
 *
 * <p>The advertisement of a controller carries manufacturer specific data under company id
 * {@link #COMPANY_ID} (0xFFFF, the id the Bluetooth SIG leaves for tests and in-house use), 6
 * bytes:
 * <pre>
 *   [0]    SmartDeviceType id (SollatekGBR1 36, SollatekFFMB 30)
 *   [1]    flags: bit 0 unread event records wait, bit 1 cooler with two doors
 *   [2..5] serial number, unsigned 32 bits, low byte first (90005 gives the serial "90005")
 * </pre>
 * plus the local name. A device in DFU mode (its boot loader) instead advertises the secure DFU
 * service {@link #DFU_SERVICE_UUID}; it is reported only by a ScanType.SmartAndDFUDevice scan, as
 * SmartDeviceType.DFU with an empty serial number.
 */
public class BluetoothLeScanner {
    private static final String TAG = "BluetoothLeScanner";

    /**
     * Manufacturer id under which controllers advertise.
     */
    public static final int COMPANY_ID = 0xFFFF;
    /**
     * Service that a device in DFU mode advertises.
     */
    public static final ParcelUuid DFU_SERVICE_UUID = ParcelUuid.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    /**
     * onScanFailed code: the phone has no Bluetooth LE scanner.
     */
    public static final int ERROR_NO_BLUETOOTH = -1;
    /**
     * onScanFailed code: Bluetooth is turned off.
     */
    public static final int ERROR_BLUETOOTH_OFF = -2;

    private final String tag;
    private final Context context;
    private final boolean enableWellington;
    private final boolean reportDuplicates;
    private final boolean lowLatency;
    private final boolean useScanFilter;
    private final BluetoothLeDeviceStore deviceStore = new BluetoothLeDeviceStore();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScannerCallback callback;
    private android.bluetooth.le.BluetoothLeScanner platformScanner;
    private ScanType scanType = ScanType.SmartDevices;
    private boolean scanning;

    /**
     * tag names the owner in the log. enableWellington is handed back to every callback.
     * reportDuplicates false reports each address once per scan; lowLatency picks the fast
     * (power-hungry) scan mode over the balanced one; useScanFilter lets the platform drop other
     * advertisements before they reach the app.
     */
    public BluetoothLeScanner(String tag, ScannerCallback callback, Context context, boolean enableWellington,
                              boolean reportDuplicates, boolean lowLatency, boolean useScanFilter) {
        this.tag = tag;
        this.callback = callback;
        this.context = context;
        this.enableWellington = enableWellington;
        this.reportDuplicates = reportDuplicates;
        this.lowLatency = lowLatency;
        this.useScanFilter = useScanFilter;
    }

    private final ScanCallback platformCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> onAdvertisement(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handler.post(() -> onAdvertisement(result));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> fail(errorCode));
        }
    };

    private final Runnable scanTimeout = this::finishScan;

    private void finishScan() {
        stopPlatformScan();
        if (callback != null) {
            callback.onScanFinished(this, deviceStore, context, enableWellington);
        }
    }

    /**
     * Starts a scan for timeoutMs milliseconds, or until onDestroy when timeoutMs is -1, and
     * reports what scanType asks for. clearFound forgets the devices reported by earlier scans of
     * this scanner, so they are reported again. A running scan is stopped first.
     */
    public void startScanDevice(int timeoutMs, boolean clearFound, ScanType scanType) {
        stopPlatformScan();
        this.scanType = scanType;
        if (clearFound) {
            deviceStore.clear();
        }
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(context, true);
        if (adapter != null && !adapter.isEnabled()) {
            handler.post(() -> fail(ERROR_BLUETOOTH_OFF));
            return;
        }
        platformScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (platformScanner == null) {
            handler.post(() -> fail(ERROR_NO_BLUETOOTH));
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(lowLatency ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .build();
        List<ScanFilter> filters = null;
        if (useScanFilter) {
            filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setManufacturerData(COMPANY_ID, new byte[0]).build());
            if (scanType == ScanType.SmartAndDFUDevice) {
                filters.add(new ScanFilter.Builder().setServiceUuid(DFU_SERVICE_UUID).build());
            }
        }
        // Marked as scanning before the platform call, which may already deliver results.
        scanning = true;
        if (timeoutMs > 0) {
            handler.postDelayed(scanTimeout, timeoutMs);
        }
        MyBugfender.Log.d(TAG, tag + ": scan started, " + scanType + ", " + timeoutMs + " ms", 4);
        platformScanner.startScan(filters, settings, platformCallback);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * The type given to the last startScanDevice.
     */
    public ScanType getScanType() {
        return scanType;
    }

    /**
     * Stops the scan without calling back; nothing is reported afterwards.
     */
    public void onDestroy() {
        stopPlatformScan();
        callback = null;
    }

    /**
     * Readable text for an onScanFailed code.
     */
    public static String scanFailureToString(int errorCode) {
        switch (errorCode) {
            case ERROR_NO_BLUETOOTH:
                return "Bluetooth LE is not available";
            case ERROR_BLUETOOTH_OFF:
                return "Bluetooth is turned off";
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "Scan already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "Scan registration failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "Scan failed: internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "Scan feature not supported";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "Scan failed: out of hardware resources";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "Scanning too frequently";
            default:
                return "Scan failed: error " + errorCode;
        }
    }

    private void stopPlatformScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanning && platformScanner != null) {
            try {
                platformScanner.stopScan(platformCallback);
            } catch (Exception e) {
                // Bluetooth was turned off meanwhile; the scan is gone anyway.
                MyBugfender.Log.e(TAG, e);
            }
        }
        scanning = false;
    }

    private void fail(int errorCode) {
        stopPlatformScan();
        MyBugfender.Log.w(TAG, tag + ": " + scanFailureToString(errorCode), 4);
        if (callback != null) {
            callback.onScanFailed(this, deviceStore, context, enableWellington, errorCode);
        }
    }

    private void onAdvertisement(ScanResult result) {
        if (!scanning || callback == null) {
            return;
        }
        SmartDevice device = decode(result);
        if (device == null) {
            return;
        }
        if (deviceStore.put(device) || reportDuplicates) {
            callback.onDeviceFound(this, deviceStore, device, context, enableWellington, null);
        }
    }

    private SmartDevice decode(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        String address = result.getDevice().getAddress();
        String name = record.getDeviceName() == null ? "" : record.getDeviceName();
        byte[] data = record.getManufacturerSpecificData(COMPANY_ID);
        if (data != null && data.length >= 6) {
            SmartDeviceType type = typeOf(data[0] & 0xFF);
            if (type == null) {
                return null;
            }
            long serial = (data[2] & 0xFFL) | (data[3] & 0xFFL) << 8 | (data[4] & 0xFFL) << 16 | (data[5] & 0xFFL) << 24;
            return new SmartDevice(address, name, String.valueOf(serial), type, result.getRssi(),
                    (data[1] & 0x01) != 0, (data[1] & 0x02) != 0);
        }
        List<ParcelUuid> services = record.getServiceUuids();
        if (scanType == ScanType.SmartAndDFUDevice && services != null && services.contains(DFU_SERVICE_UUID)) {
            return new SmartDevice(address, name, "", SmartDeviceType.DFU, result.getRssi(), false, false);
        }
        return null;
    }

    private static SmartDeviceType typeOf(int id) {
        for (SmartDeviceType type : SmartDeviceType.values()) {
            if (type.getSmartDeviceTypeId() == id) {
                return type;
            }
        }
        return null;
    }
}
