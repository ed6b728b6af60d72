package com.melretia.fddfusync.gbrone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.ui.HomeActivity;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.SPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.SmartCoolerDevice;
import stubs.server.SmartServer;

/** Job 7: the device jobs, each from the home screen after a login, against the stand-in devices and servers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppScenario {

    private SmartServer smartServer;
    private HomeActivity home;

    @Before
    public void startSmartServer() {
        smartServer = new SmartServer().register(server);
    }

    /** Scan (J13) with deep sleep only (J17): selected types in range are put to sleep, the rest are left alone. */
    @Test
    public void scanTakesSelectedTypesInRangeAndPutsThemToSleep() {
        loginServer.setConfiguration(25, false, 75, false);
        SmartCoolerDevice first = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:01", 20101, "pw-a", "1.30");
        SmartCoolerDevice second = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:02", 20102, "pw-b", "1.30");
        SmartCoolerDevice ffmb = knownDevice(SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:01:03", 20103, "pw-c", "2.10");
        SmartCoolerDevice far = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:04", 20104, "pw-d", "1.30");
        far.setRssi(-90);

        openHome(true, false);
        runUntil(() -> first.isAsleep() && second.isAsleep(), 120);
        runFor(20);

        assertFalse(ffmb.isAsleep());
        assertFalse(far.isAsleep());
        assertEquals("Device Counter: 2", text(R.id.txtDeviceCounter));
        assertEquals("Session Counter: 2", text(R.id.txtSessionCounter));
    }

    /** A device known to the server, at its MAC with its password, static MAC F1:.. and the same tail. */
    private SmartCoolerDevice knownDevice(SmartDeviceType type, String mac, long serial, String password, String firmware) {
        SmartCoolerDevice device = new SmartCoolerDevice(app, type, mac, staticMac(mac), serial, password, firmware);
        SmartServer.Device entry = new SmartServer.Device();
        entry.smartDeviceTypeId = type.getSmartDeviceTypeId();
        entry.smartDeviceSN = String.valueOf(serial);
        entry.actualMAC = mac;
        entry.staticMAC = staticMac(mac);
        entry.defaultPassword = password;
        smartServer.addDevice(entry);
        return device;
    }

    private static String staticMac(String mac) {
        return "F1" + mac.substring(2);
    }

    /**
     * Logs in, lets the system start the upload service the login asked for, opens the home screen
     * and picks the device types in its dialog, which starts the scan.
     */
    private void openHome(boolean gbr1, boolean ffmb) {
        loginToHome();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Robolectric.buildService(UploadDataService.class, shadowOf(app).getNextStartedService()).create();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cbGBR1)).setChecked(gbr1);
        ((CheckBox) dialog.findViewById(R.id.cbFFMB)).setChecked(ffmb);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Lets up to the given seconds pass on the main looper, 100 ms at a time, while HTTP runs on its threads. */
    private static void runUntil(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("condition not reached in " + seconds + " s", condition.getAsBoolean());
    }

    private static void runFor(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
