/*
 * Runs BluetoothLeScanner against stub SmartCoolerDevice advertisers while the test advances the
 * main looper by hand. The first test creates a GBR1 with one logged door event and an FFMB,
 * starts a 5-second scan, and after 3 seconds checks each device's address, serial, name, RSSI and
 * event flag while the scan is still running. Three more seconds then take it past its timeout.
 * The second test disables the adapter and expects onScanFailed with code -2 and no scan running.
 */
package com.zendeto.androidlelibrary.ble;

import static com.zendeto.androidlelibrary.ble.BleRecorder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.SmartCoolerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLeScannerTest {

    /** A timed scan, as ScanningProcessUtils starts it, finds both controller types once each, then finishes. */
    @Test
    public void scanFindsGbr1AndFfmbUntilItsTimeRunsOut() {
        Application app = BleRecorder.bluetoothOn();
        SmartCoolerDevice gbr1 = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:00:05",
                "F1:00:00:00:00:05", 90005, "pw-gbr1", "1.28");
        // The logged door event is what sets isEventDataAvailable, so it is set on the GBR1 and
        // not on the FFMB.
        gbr1.logDoorEvent(true, 30);
        new SmartCoolerDevice(app, SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:00:06", "F1:00:00:00:00:06",
                90006, "pw-ffmb", "2.01");

        BleRecorder recorder = new BleRecorder();
        BluetoothLeScanner scanner = new BluetoothLeScanner("test", recorder, app, false, false, true, false);
        scanner.startScanDevice(5000, true, ScanType.SmartDevices);
        idle(3);

        assertEquals(2, recorder.found.size());
        SmartDevice first = recorder.found.get(0);
        SmartDevice second = recorder.found.get(1);
        // The test does not rely on discovery order, so the two devices are told apart by their
        // type.
        SmartDevice gbr = first.getSmartDeviceType() == SmartDeviceType.SollatekGBR1 ? first : second;
        SmartDevice ffmb = gbr == first ? second : first;
        assertEquals("1C:CA:E3:20:00:05", gbr.getAddress());
        assertEquals("90005", gbr.getSerialNumber());
        assertEquals("EMD-CD0213", gbr.getName());
        assertEquals(-60, gbr.getRssi());
        assertTrue(gbr.isEventDataAvailable());
        assertEquals(SmartDeviceType.SollatekFFMB, ffmb.getSmartDeviceType());
        assertEquals("1C:CA:E3:20:00:06", ffmb.getAddress());
        assertEquals("90006", ffmb.getSerialNumber());
        assertFalse(ffmb.isEventDataAvailable());
        // At 3 of the 5 seconds the scan is still running and has not reported that it finished.
        assertTrue(scanner.isScanning());
        assertEquals(0, recorder.scansFinished);

        // This brings the total to 6 seconds, past the 5000 ms limit, and exactly one
        // onScanFinished follows.
        idle(3);
        assertEquals(1, recorder.scansFinished);
        assertFalse(scanner.isScanning());
    }

    /** With Bluetooth off the scan fails with the code ScanningProcessUtils leaves off the screen. */
    @Test
    public void scanWithBluetoothOffFails() {
        Application app = BleRecorder.bluetoothOn();
        // The adapter is disabled after bluetoothOn, so the permissions stay granted and only the
        // adapter state differs.
        BluetoothUtils.getBluetoothAdapter(app, true).disable();
        BleRecorder recorder = new BleRecorder();
        BluetoothLeScanner scanner = new BluetoothLeScanner("test", recorder, app, false, false, true, false);
        scanner.startScanDevice(5000, true, ScanType.SmartDevices);
        idle(1);
        assertEquals("[scan failed -2]", recorder.updates.toString());
        assertFalse(scanner.isScanning());
    }
}
