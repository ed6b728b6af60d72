/*
 * Connects a SmartDeviceManager to a stub GBR1 cooler, found by a fresh scan, and checks what the
 * BleRecorder callbacks receive. setUp grants the Bluetooth permissions, creates the cooler with
 * its MAC, static MAC, serial, password and firmware, and builds the manager around the recorder.
 * The connect helper scans, sets the password, connects and idles one second. The tests cover a
 * command reply, a refused password, reading unread event records, the hand-over to DFU at the
 * static MAC, and a device that sleeps and then stops answering. Every step idles the main looper
 * so that the manager and the stub can exchange messages.
 */
package com.zendeto.androidlelibrary.ble;

import static com.zendeto.androidlelibrary.ble.BleRecorder.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.config.RecordType;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.model.BLETagModel;
import com.zendeto.androidlelibrary.model.CommandDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.device.SmartCoolerDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartDeviceManagerTest {
    /**
     * The address the cooler advertises in normal mode; STATIC_MAC is where the DFU scan finds it
     * and also the value that GET_DFU_MACADDRESS returns.
     */
    private static final String MAC = "1C:CA:E3:20:00:05";
    private static final String STATIC_MAC = "F1:00:00:00:00:05";

    private Application app;
    private SmartCoolerDevice cooler;
    private final BleRecorder recorder = new BleRecorder();
    private SmartDeviceManager manager;

    @Before
    public void setUp() {
        app = BleRecorder.bluetoothOn();
        cooler = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, MAC, STATIC_MAC, 90005, "pw-gbr1", "1.28");
        manager = new SmartDeviceManager(app, recorder, true);
    }

    private SmartDevice connect(String password) {
        // find runs its own 3-second scan on each call, and the device it returns is the one that
        // later reconnects reuse.
        SmartDevice device = BleRecorder.find(app, MAC);
        device.setPassword(password);
        manager.connect(device);
        idle(1);
        return device;
    }

    /** The right password logs in; a command gets its reply, and the request is kept as code + payload. */
    @Test
    public void connectsAndRunsACommand() {
        connect("pw-gbr1");
        assertEquals(1, recorder.connects);
        assertTrue(manager.isConnected());
        // The cooler was created with firmware "1.28", which the manager also gives back as the
        // float 1.28.
        assertEquals(1.28f, manager.getFirmwareNumberFloat(), 0f);

        manager.sendCommand(Commands.GET_DFU_MACADDRESS, new byte[]{1});
        idle(1);
        CommandDataModel reply = recorder.reply.get(0);
        assertEquals(Commands.GET_DFU_MACADDRESS, reply.Command);
        assertEquals(1, reply.StatusId);
        assertEquals("BLE MACAddress", reply.Title);
        assertEquals(STATIC_MAC, reply.Data);
        // The stored request is the command's index byte followed by the payload, so payload {1}
        // is stored as {index, 1}.
        assertArrayEquals(new byte[]{(byte) Commands.GET_DFU_MACADDRESS.getCommandsIndex(), 1},
                manager.getLastCommandData().getRequestData());
    }

    /** A wrong password is refused with "Password Wrong", the link closes and connect is not retried. */
    @Test
    public void wrongPasswordIsRefused() {
        // Three attempts are allowed, yet the refusal below still counts no retry.
        manager.setMaxAttempts(3);
        connect("pw-wrong");
        assertEquals("[Password Wrong]", recorder.updates.toString());
        assertEquals(0, recorder.connects);
        assertEquals(1, recorder.disconnects);
        // No retrying state change is reported, so a refused password ends the connection instead
        // of triggering another attempt.
        assertEquals(0, recorder.retries);
        assertTrue(manager.isDisconnected());
    }

    /** Unread event records arrive counted, then as DataParserV2's BLETagModels with the raw bytes. */
    @Test
    public void downloadsUnreadEventRecords() {
        cooler.logDoorEvent(true, 40);
        cooler.logDoorEvent(false, 25);
        // The two logged events make a fresh scan report event data before any connection is made.
        assertTrue(BleRecorder.find(app, MAC).isEventDataAvailable());
        connect("pw-gbr1");

        manager.sendCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null);
        idle(1);
        assertEquals("Total event", recorder.reply.get(0).Title);
        assertEquals("2", recorder.reply.get(0).Data);
        assertEquals("2/2", recorder.progress);
        // Two records arrive in 32 raw bytes, which is 16 bytes per record.
        assertEquals(32, recorder.raw.size());
        List<BLETagModel> records = recorder.records;
        assertEquals(2, records.size());
        assertEquals(RecordType.DOOR_EVENT.ordinal(), records.get(0).getRecordType());
        assertEquals(1, records.get(0).getId());
        assertEquals("OPEN", records.get(0).getEventKeyValue().get("DoorStatus"));
        assertEquals("40", records.get(0).getEventKeyValue().get("lastDoorOpenTimeInSeconds"));
        assertEquals(0x200005L, records.get(0).getDeviceId());
        assertEquals(2, records.get(1).getId());
        assertEquals("CLOSE", records.get(1).getEventKeyValue().get("DoorStatus"));
        // The last read index equals the id of the last record received, which is 2.
        assertEquals(2, manager.getLastReadEventIndex());

        manager.disconnect(true);
        idle(1);
        // A new scan after disconnecting no longer reports event data, because the records have
        // been read.
        assertFalse(BleRecorder.find(app, MAC).isEventDataAvailable());
    }

    /** SET_DEVICE_IN_DFU drops the link; only a DFU scan sees the boot loader at the static MAC, and after the update the device is back with its new firmware. */
    @Test
    public void dfuModeAdvertisesAtTheStaticMacUntilTheUpdateEnds() {
        connect("pw-gbr1");
        manager.sendCommand(Commands.SET_DEVICE_IN_DFU, null);
        idle(1);
        assertEquals(1, recorder.disconnects);
        // An ordinary SmartDevices scan finds nothing while the device is in DFU; only a
        // SmartAndDFUDevice scan sees it.
        assertTrue(BleRecorder.scan(app, ScanType.SmartDevices).isEmpty());
        List<SmartDevice> dfu = BleRecorder.scan(app, ScanType.SmartAndDFUDevice);
        assertEquals(1, dfu.size());
        assertEquals(STATIC_MAC, dfu.get(0).getAddress());
        assertEquals(SmartDeviceType.DFU, dfu.get(0).getSmartDeviceType());
        assertEquals(SmartCoolerDevice.DFU_NAME, dfu.get(0).getName());

        // Ending DFU on the stub installs "1.30", and the same password connects again at the
        // normal MAC.
        cooler.finishDfu("1.30");
        connect("pw-gbr1");
        assertEquals("1.30", manager.getFirmwareNumber());
    }

    /** After deep sleep and a restart the device no longer answers: every attempt times out, then onDisconnect. */
    @Test
    public void sleepingDeviceIsNotReachedAfterItsAttempts() {
        SmartDevice device = connect("pw-gbr1");
        manager.sendCommand(Commands.SET_DEEP_SLEEP, new byte[]{0});
        // Both commands are sent before the looper is idled, so they are queued one after the
        // other.
        manager.sendCommand(Commands.RESTART_DEVICE, null);
        idle(1);
        assertEquals(1, recorder.disconnects);
        assertTrue(cooler.isAsleep());
        assertTrue(BleRecorder.scan(app, ScanType.SmartDevices).isEmpty());

        // With a 5-second timeout and 2 attempts, the two timeouts take 10 seconds, which idle(11)
        // covers. This gives one retrying state change and a second disconnect, while connects
        // stays at 1 from the first connection.
        SPreferences.setDeviceConnectionTimeout(app, 5);
        manager.setMaxAttempts(2);
        manager.connect(device);
        idle(11);
        assertEquals(1, recorder.retries);
        assertEquals(2, recorder.disconnects);
        assertEquals(1, recorder.connects);
    }
}
