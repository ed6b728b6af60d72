package com.melretia.fddfusync.gbrone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.defaultserial.GBRPassword;
import com.melretia.fddfusync.gbrone.dfu.DfuService;
import com.melretia.fddfusync.gbrone.ui.HomeActivity;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.SmartCoolerDevice;
import stubs.server.SmartServer;

/** Jobs 13-17: the scan session of the home screen and what it does with each cooler it finds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppScenario {
    private SmartServer smartServer;
    private ServiceController<UploadDataService> service;

    @Before
    public void startSmartServer() throws Exception {
        // A service left running by an earlier test in this JVM would also get the app's local
        // broadcasts through the static LocalBroadcastManager; start from a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        smartServer = new SmartServer().register(server);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** A cooler the Smart server knows, with its site password. */
    private SmartCoolerDevice cooler(SmartDeviceType type, String mac, String staticMac, long serial, String password,
                                     String firmware) {
        SmartServer.Device known = new SmartServer.Device();
        known.smartDeviceTypeId = type.getSmartDeviceTypeId();
        known.smartDeviceSN = String.valueOf(serial);
        known.actualMAC = mac;
        known.staticMAC = staticMac;
        known.defaultPassword = password;
        smartServer.addDevice(known);
        return new SmartCoolerDevice(app, type, mac, staticMac, serial, password, firmware);
    }

    /** Logs in, opens the home screen and starts a scan for GBR1 and FFMB coolers. */
    private void scanFromHome(boolean dfuEnable) {
        loginServer.setConfiguration(25, true, 75, dfuEnable);
        loginToHome();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        service = Robolectric.buildService(UploadDataService.class).create();
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cbGBR1)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbFFMB)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lets the main looper's clock run (advertising, delays) until the condition holds, at most 120 s of it. */
    private static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** J13, J16, J17: the GBR1's events are downloaded and uploaded, and both coolers are put to deep sleep. */
    @Test
    public void downloadsEventsThenPutsEachCoolerToSleep() {
        SmartCoolerDevice gbr1 = cooler(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:00:07", "F1:00:00:00:00:07", 90007, "pw-gbr1", "1.30");
        gbr1.logDoorEvent(true, 40);
        gbr1.logDoorEvent(false, 25);
        SmartCoolerDevice ffmb = cooler(SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:00:08", "F1:00:00:00:00:08", 90008, "pw-ffmb", "2.10");

        scanFromHome(false);
        runUntil(() -> gbr1.isAsleep() && ffmb.isAsleep() && !smartServer.uploads().isEmpty());

        SmartServer.Upload upload = smartServer.uploads().get(0);
        assertEquals(1, upload.type);
        assertEquals(32, upload.data.length);
        assertEquals(0x10, upload.data[0]);
        assertEquals(0x00, upload.data[16]);
    }

    /** J14: the factory-reset cooler gets back its MAC, serial number and password from the server, then sleeps. */
    @Test
    public void restoresTheIdentityOfAFactoryResetCooler() {
        SmartCoolerDevice reset = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:00:05",
                "F1:00:00:00:00:09", 90005, GBRPassword.PWD_DEFAULT.getPassword(), "1.28");
        SmartServer.Device known = new SmartServer.Device();
        known.smartDeviceTypeId = SmartDeviceType.SollatekGBR1.getSmartDeviceTypeId();
        known.smartDeviceSN = "12345";
        known.actualMAC = "1C:CA:E3:20:12:34";
        known.staticMAC = "F1:00:00:00:00:09";
        known.defaultPassword = "pw-site";
        known.iBeaconUUID = "11223344-5566-7788-99AA-BBCCDDEEFF00";
        smartServer.addDevice(known);

        scanFromHome(false);
        runUntil(reset::isAsleep);

        assertEquals("1C:CA:E3:20:12:34", reset.getMac());
        assertEquals("12345", reset.getSerialNumber());
        assertEquals("pw-site", reset.getPassword());
    }

    /** J15 up to the transfer: an older GBR1 is switched to DFU mode and the update starts at its static MAC. */
    @Test
    public void startsTheFirmwareUpdateAtTheStaticMac() {
        SmartCoolerDevice old = cooler(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:00:0A", "F1:00:00:00:00:0A", 90010, "pw-old", "1.28");

        scanFromHome(true);
        runUntil(() -> dfuStart() != null);

        assertTrue(old.isInDfuMode());
        assertEquals("F1:00:00:00:00:0A", dfuStart().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    /** The start of the Nordic DFU service, if the app has asked for it. */
    private Intent dfuStart() {
        Intent intent = shadowOf(app).peekNextStartedService();
        while (intent != null && !DfuService.class.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedService();
            intent = shadowOf(app).peekNextStartedService();
        }
        return intent;
    }
}
