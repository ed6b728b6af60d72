package com.melretia.fddfusync.gbrone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.defaultserial.GBRPassword;
import com.melretia.fddfusync.gbrone.sdk.InsigmaSmartDevice;
import com.melretia.fddfusync.gbrone.sdk.SmartServerAPI;
import com.melretia.fddfusync.gbrone.sdk.callback.SmartCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSUploadCallback;
import com.melretia.fddfusync.gbrone.ui.HomeActivity;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.Commands;
import com.zendeto.androidlelibrary.sqlite.SqLiteDataUploadDownloadLog;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceCommand;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceData;
import com.zendeto.androidlelibrary.sqlite.SqliteCommandStatus;
import com.zendeto.androidlelibrary.sqlite.SqliteDFUStatus;
import com.zendeto.androidlelibrary.sqlite.SqliteDeviceDataDownloadStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.device.DfuBootloader;
import stubs.device.SmartCoolerDevice;
import stubs.server.ReplacementServer;
import stubs.server.SmartServer;

/** The device jobs, each from the home screen after a login, against the stand-in devices and servers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppScenario {

    private SmartServer smartServer;
    private HomeActivity home;

    @Before
    public void startSmartServer() throws Exception {
        // A service left running by an earlier test in this JVM would also get the app's local
        // broadcasts through the static LocalBroadcastManager; start from a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        smartServer = new SmartServer().register(server);
    }

    /**
     * Stops the app's work as the system would and lets requests in flight end, as their
     * callbacks free the upload and lookup locks that the app holds process-wide.
     */
    @After
    public void stopApp() {
        if (service != null) {
            home.finish();
            service.destroy();
            runFor(20);
        }
    }

    /**
     * Scan with deep sleep only: selected types in range that the server knows are put
     * to sleep; the other type, a device out of range and one the server does not know are left alone.
     */
    @Test
    public void scanTakesSelectedTypesInRangeAndPutsThemToSleep() {
        loginServer.setConfiguration(25, false, 75, false);
        SmartCoolerDevice first = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:01", 20101, "pw-a", "1.30");
        SmartCoolerDevice second = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:02", 20102, "pw-b", "1.30");
        SmartCoolerDevice ffmb = knownDevice(SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:01:03", 20103, "pw-c", "2.10");
        SmartCoolerDevice far = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:04", 20104, "pw-d", "1.30");
        far.setRssi(-90);
        SmartCoolerDevice stranger = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:01:05",
                "F1:CA:E3:20:01:05", 20105, "pw-e", "1.30");

        openHome(true, false);
        runUntil(() -> first.isAsleep() && second.isAsleep(), 120);
        runFor(20);

        assertFalse(ffmb.isAsleep());
        assertFalse(far.isAsleep());
        assertFalse(stranger.isAsleep());
        assertEquals("Device Counter: 2", text(home, R.id.txtDeviceCounter));
        assertEquals("Session Counter: 2", text(home, R.id.txtSessionCounter));
    }

    /**
     * Default serial: a GBR1, then an FFMB, each at the factory MAC and serial, gets its MAC,
     * serial, passwords, beacon frames and clock from the server's entry for its static MAC; the
     * results and the command log reach the servers, and each then works under its new identity.
     */
    @Test
    public void factoryResetDevicesGetTheirIdentityBack() {
        loginServer.setConfiguration(25, false, 75, false);
        SmartCoolerDevice gbr1 = factoryResetDevice(SmartDeviceType.SollatekGBR1, "F1:CA:E3:20:05:21", "1C:CA:E3:20:05:21", 20521);
        openHome(true, true);
        runUntil(gbr1::isAsleep, 120);
        SmartCoolerDevice ffmb = factoryResetDevice(SmartDeviceType.SollatekFFMB, "F1:CA:E3:20:05:22", "1C:CA:E3:20:05:22", 20522);
        runUntil(ffmb::isAsleep, 120);
        runUntil(() -> loginServer.serialStatuses().size() == 2 && new SqLiteDeviceCommand().count(app) == 0, 30);

        for (SmartCoolerDevice device : new SmartCoolerDevice[]{gbr1, ffmb}) {
            assertEquals("1C" + device.getStaticMac().substring(2), device.getMac());
            assertEquals("pw-" + device.getSerialNumber(), device.getPassword());
            assertTrue(Math.abs(device.clock() - System.currentTimeMillis() / 1000) < 600);
        }
        assertEquals("20521", gbr1.getSerialNumber());
        assertEquals("20522", ffmb.getSerialNumber());
        JsonObject gbr1Status = loginServer.serialStatuses().get(0);
        JsonObject ffmbStatus = loginServer.serialStatuses().get(1);
        assertEquals("1C:CA:E3:20:05:21", gbr1Status.get("ActualMAC").getAsString());
        assertEquals("F1:CA:E3:20:05:22", ffmbStatus.get("StaticMAC").getAsString());
        for (String step : new String[]{"DefaultPassword", "ClockSet", "IBeaconFrame", "Uuid", "IBeaconMajorMinor", "UidNamespaceInstance", "EddystoneURL"}) {
            assertEquals(step, 1, gbr1Status.get(step).getAsInt());
            assertEquals(step, 1, ffmbStatus.get(step).getAsInt());
        }
        for (int group = 1; group <= 5; group++) {
            assertEquals(3, gbr1Status.get("PasswordGroup" + group).getAsInt());
            assertEquals(1, ffmbStatus.get("PasswordGroup" + group).getAsInt());
        }
        assertEquals(0, new SqliteCommandStatus().count(app));
        assertTrue(smartServer.commandResults().stream().anyMatch(r -> r.deviceMac.equals("1C:CA:E3:20:05:22") && r.success));
    }

    /**
     * Data download and the background pass: each device with unread events has them
     * read, stored and erased, is set to deep sleep and restarted; the pass uploads the records
     * and the upload/download log and empties both queues. The server's password for the third
     * device is wrong: it is tried and counted, then left alone with its events.
     */
    @Test
    public void unreadEventsAreDownloadedThenUploaded() {
        loginServer.setConfiguration(25, true, 75, false);
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:03:01", 20301, "pw-g", "1.30");
        SmartCoolerDevice ffmb = knownDevice(SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:03:02", 20302, "pw-h", "2.10");
        SmartCoolerDevice locked = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:03:03",
                "F1:CA:E3:20:03:03", 20303, "pw-i", "1.30");
        SmartServer.Device lockedEntry = new SmartServer.Device();
        lockedEntry.smartDeviceTypeId = SmartDeviceType.SollatekGBR1.getSmartDeviceTypeId();
        lockedEntry.actualMAC = locked.getMac();
        lockedEntry.defaultPassword = "pw-old";
        smartServer.addDevice(lockedEntry);
        for (SmartCoolerDevice device : new SmartCoolerDevice[]{gbr1, gbr1, gbr1, ffmb, ffmb, locked}) {
            device.logDoorEvent(true, 40);
        }

        openHome(true, true);
        runUntil(() -> gbr1.isAsleep() && ffmb.isAsleep(), 120);
        runUntil(() -> new SqLiteDeviceData().count(app) == 0 && new SqLiteDataUploadDownloadLog().count(app) == 0
                && smartServer.logRows().size() == 2, 60);
        runFor(30);

        assertEquals(0, gbr1.storedEvents());
        assertEquals(0, ffmb.storedEvents());
        List<SmartServer.Upload> uploads = smartServer.uploads();
        assertEquals(2, uploads.size());
        assertEquals(3 * 16 + 2 * 16, uploads.get(0).data.length + uploads.get(1).data.length);
        for (Map<String, String> row : smartServer.logRows()) {
            boolean isGbr1 = row.get("deviceMacaddress").equals(gbr1.getMac());
            assertTrue(isGbr1 || row.get("deviceMacaddress").equals(ffmb.getMac()));
            assertEquals(isGbr1 ? "3" : "2", row.get("downloadRecordCount"));
        }
        assertFalse(locked.isAsleep());
        assertEquals(1, locked.storedEvents());
        assertTrue(new SqliteDeviceDataDownloadStatus().load(app, "deviceMAC = ?", new String[]{locked.getMac()}).get(0).getRetryAttempts() > 2);
        assertEquals("Device Counter: 2", text(home, R.id.txtDeviceCounter));
        assertEquals(100, ((ProgressBar) home.findViewById(R.id.progressBar)).getProgress());
    }

    /**
     * DFU: a GBR1 and an FFMB below the server's versions are switched to their bootloader,
     * get the firmware package the login stored, come back at the new version and are set to deep
     * sleep; firmware and deep-sleep status reach the server.
     */
    @Test
    public void outdatedDevicesAreUpgradedThroughDfu() throws Exception {
        loginServer.setConfiguration(25, false, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, firmwarePackage(), "FFMB_v2.10.zip", 2.1f, firmwarePackage());
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:02:01", 20201, "pw-e", "1.20");
        SmartCoolerDevice ffmb = knownDevice(SmartDeviceType.SollatekFFMB, "1C:CA:E3:20:02:02", 20202, "pw-f", "2.00");
        DfuBootloader gbr1Bootloader = new DfuBootloader(app, gbr1, "1.30");
        DfuBootloader ffmbBootloader = new DfuBootloader(app, ffmb, "2.10");

        openHome(true, true);
        runUntil(() -> loginServer.deepSleepStatuses().size() == 2 && new SqLiteDeepSleepDevices().count(app) == 0, 240);

        assertEquals(1, gbr1Bootloader.transfers());
        assertEquals(1, ffmbBootloader.transfers());
        assertEquals("1.30", gbr1.getFirmware());
        assertEquals("2.10", ffmb.getFirmware());
        for (JsonObject status : loginServer.deepSleepStatuses()) {
            boolean isGbr1 = status.get("ActualMAC").getAsString().equals(gbr1.getMac());
            assertEquals(isGbr1 ? "1.3" : "2.1", status.get("FW").getAsString());
            assertEquals("Success", status.get("FWStatus").getAsString());
            assertEquals(1, status.get("DeepSleep").getAsInt());
            assertEquals(isGbr1 ? gbr1.getStaticMac() : ffmb.getStaticMac(), status.get("StaticMAC").getAsString());
        }
        assertEquals("DFU Successful.", text(home, R.id.tvDfuResult));
    }

    /**
     * Data download with DFU on: a device whose firmware was upgraded in an earlier session
     * and that has unread events gets them read and is put to deep sleep.
     */
    @Test
    public void upgradedDeviceWithEventsIsDownloaded() {
        loginServer.setConfiguration(25, true, 75, true);
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:07:01", 20701, "pw-k", "1.30");
        gbr1.logDoorEvent(true, 40);
        SqliteDFUStatus upgraded = new SqliteDFUStatus();
        upgraded.setDeviceMac(gbr1.getMac());
        upgraded.setSuccess(true);
        upgraded.save(app);

        openHome(true, false);
        runUntil(gbr1::isAsleep, 60);
        assertEquals(0, gbr1.storedEvents());
    }

    /**
     * The background pass when the login server fails a status upload, with a 500 or by
     * dropping the connection mid-answer: each queued status is sent once and stays for the next
     * pass instead of being sent again at once.
     */
    @Test
    public void failedStatusUploadsWaitForTheNextPass() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        AtomicBoolean dropped = new AtomicBoolean();
        server.close();
        server = ReplacementServer.start().route("vh-server.example", "/api/v1/FaultyBatch/CCHAddFaultyDefaultSerial", exchange -> {
            requests.incrementAndGet();
            if (dropped.get()) {
                exchange.sendResponseHeaders(200, 64);
            } else {
                ReplacementServer.send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        loginServer.register(server);
        smartServer.register(server);
        loginToHome();
        home = startHome();
        SqliteCommandStatus commandStatus = new SqliteCommandStatus();
        commandStatus.setActualMAC("1C:CA:E3:20:08:01");
        commandStatus.save(app);
        SqLiteDeepSleepDevices deepSleep = new SqLiteDeepSleepDevices();
        deepSleep.setDeviceMac("1C:CA:E3:20:08:01");
        deepSleep.save(app);

        for (boolean drop : new boolean[]{false, true}) {
            dropped.set(drop);
            requests.set(0);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_COMMAND_STATUS_UPLOAD));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD));
            runUntil(() -> requests.get() >= 2, 20);
            runFor(5);
            assertEquals(2, requests.get());
        }
        assertEquals(1, new SqliteCommandStatus().count(app));
        assertEquals(1, new SqLiteDeepSleepDevices().count(app));
    }

    /**
     * Data download ends with the upload service: a device whose events were just read is
     * let go when the service is destroyed, and is not put to sleep afterwards.
     */
    @Test
    public void destroyedServiceLetsTheDownloadedDeviceGo() {
        loginServer.setConfiguration(25, true, 75, false);
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:09:01", 20901, "pw-m", "1.30");
        gbr1.logDoorEvent(true, 40);

        openHome(true, false);
        runUntil(() -> gbr1.storedEvents() == 0, 60);
        home.finish();
        service.destroy();
        service = null;
        runFor(20);
        assertFalse(gbr1.isAsleep());
    }

    /**
     * The background pass stops on the deep-sleep upload's stop action: the status in flight
     * is sent, the next one stays queued.
     */
    @Test
    public void deepSleepUploadStopsOnItsStopAction() {
        loginToHome();
        home = startHome();
        for (String mac : new String[]{"1C:CA:E3:20:10:01", "1C:CA:E3:20:10:02"}) {
            SqLiteDeepSleepDevices deepSleep = new SqLiteDeepSleepDevices();
            deepSleep.setDeviceMac(mac);
            deepSleep.save(app);
        }

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD_STOP));
        runUntil(() -> !loginServer.deepSleepStatuses().isEmpty(), 20);
        runFor(5);
        assertEquals(1, loginServer.deepSleepStatuses().size());
        assertEquals(1, new SqLiteDeepSleepDevices().count(app));
    }

    /** The background pass names the phone's OS by its API level's codename. */
    @Test
    public void statusUploadNamesThePhonesOs() {
        loginToHome();
        home = startHome();
        SqLiteDeepSleepDevices deepSleep = new SqLiteDeepSleepDevices();
        deepSleep.setDeviceMac("1C:CA:E3:20:11:01");
        deepSleep.save(app);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD));
        runUntil(() -> loginServer.deepSleepStatuses().size() == 1, 10);
        // the tests run on API level 35
        assertEquals("VANILLA_ICE_CREAM", loginServer.deepSleepStatuses().get(0).get("OSName").getAsString());
    }

    /**
     * Default serial: an FFMB that refuses the level password writes still gets the rest of
     * its configuration, and its status records the five groups as failed.
     */
    @Test
    public void refusedPasswordGroupsAreRecordedAndTheConfigurationGoesOn() {
        loginServer.setConfiguration(25, false, 75, false);
        SmartCoolerDevice ffmb = factoryResetDevice(SmartDeviceType.SollatekFFMB, "F1:CA:E3:20:06:04", "1C:CA:E3:20:06:04", 20604);
        ffmb.refuse(Commands.CHANGE_LEVEL_PASSWORD, false);
        openHome(false, true);
        runUntil(() -> loginServer.serialStatuses().size() == 1, 60);

        JsonObject status = loginServer.serialStatuses().get(0);
        assertEquals(1, status.get("DefaultPassword").getAsInt());
        assertEquals(1, status.get("ClockSet").getAsInt());
        for (int group = 1; group <= 5; group++) {
            assertEquals(2, status.get("PasswordGroup" + group).getAsInt());
        }
        assertEquals("20604", ffmb.getSerialNumber());
    }

    /**
     * Data download's device object: destroyed while a command waits for the device's
     * answer, it lets the command's timeout go without running it.
     */
    @Test
    public void destroyingTheDeviceObjectWithACommandInFlightCancelsItsTimeout() throws Exception {
        SmartCoolerDevice cooler = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:01",
                "F1:CA:E3:20:06:01", 20601, "pw-k", "1.30");
        List<String> calls = new ArrayList<>();
        InsigmaSmartDevice device = insigmaDevice(cooler, calls);
        device.connectDevice("pw-k");
        runUntil(() -> calls.contains("onDeviceConnected"), 30);

        cooler.refuse(Commands.SET_DEEP_SLEEP, true);
        device.setDeepSleep();
        runFor(1);
        device.onDestroy();
        runFor(40);
    }

    /**
     * Remote commands on the data download's device object: a queued command that sets the
     * last read event index to two before the current one reaches the device as that index.
     */
    @Test
    public void relativeLastReadEventIndexCommandSetsTheIndexBeforeTheCurrentOne() throws Exception {
        SmartCoolerDevice cooler = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:02",
                "F1:CA:E3:20:06:02", 20602, "pw-l", "1.30");
        for (int i = 0; i < 5; i++) {
            cooler.logDoorEvent(true, 40);
        }
        SqLiteDeviceCommand queued = new SqLiteDeviceCommand();
        queued.setMacAddress("1CCAE3200602");
        queued.setValue("14FFFE");  // MODIFY_LAST_READ_EVENT_INDEX, then -2 high byte first
        queued.save(app);
        List<String> calls = new ArrayList<>();
        InsigmaSmartDevice device = insigmaDevice(cooler, calls);
        device.connectDevice("pw-l");
        runUntil(() -> calls.contains("onDeviceConnected"), 30);

        device.executeRemoteCommands();
        runUntil(() -> calls.contains("onRemoteCommandsExecutionFinished"), 60);

        assertTrue(new SqLiteDeviceCommand().load(app, "ExecutedAt > 0", null).get(0).getIsSuccess());
        assertEquals(2, cooler.unreadEvents());
        device.onDestroy();
    }

    /**
     * Background upload: when the API object is destroyed while a data upload is in flight,
     * the upload frees its lock as it returns, so the next upload runs.
     */
    @Test
    public void dataUploadInFlightWhenTheApiIsDestroyedFreesTheUploadLock() {
        SqLiteDeviceData record = new SqLiteDeviceData();
        record.setMacAddress("1C:CA:E3:20:06:03");
        record.setData(new byte[16]);
        record.setDownloadStartTime("1700000000000");
        record.setDownloadFinishTime("1700000001000");
        record.setDownloadFailureReason("");
        record.setDownloadDataLength("16");
        record.setDownloadRecordCount("1");
        record.save(app);
        List<String> calls = new ArrayList<>();
        SmartServerAPI first = new SmartServerAPI(app);
        first.uploadData(recorder(WSUploadCallback.class, calls));
        first.onDestroy();
        runUntil(() -> smartServer.uploads().size() == 1, 30);
        runFor(2);

        assertTrue(new SmartServerAPI(app).uploadData(recorder(WSUploadCallback.class, calls)));
        runUntil(() -> calls.contains("onAllDataUploaded"), 30);
    }

    /**
     * The data download's device object for the stand-in, as the app's scanner reports it, with
     * Bluetooth on; the names of the callbacks it makes are added to calls.
     */
    private InsigmaSmartDevice insigmaDevice(SmartCoolerDevice cooler, List<String> calls) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Constructor<SmartDevice> found = SmartDevice.class.getDeclaredConstructor(String.class, String.class,
                String.class, SmartDeviceType.class, int.class, boolean.class, boolean.class);
        found.setAccessible(true);
        SmartDevice smartDevice = found.newInstance(cooler.getMac(),
                SmartDeviceType.SollatekGBR1.getSerialNumberPrefix(), cooler.getSerialNumber(),
                SmartDeviceType.SollatekGBR1, -60, cooler.storedEvents() > 0, false);
        return new InsigmaSmartDevice(app, smartDevice, "", recorder(SmartCallback.class, calls));
    }

    /** A callback of the given interface that adds the name of each call to calls. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        }));
    }

    /**
     * DFU: a GBR1 that refuses to enter DFU mode is restarted and tried again until the
     * attempts run out, then the update is reported as failed.
     */
    @Test
    public void deviceRefusingDfuModeEndsInAFailedUpdate() throws Exception {
        loginServer.setConfiguration(25, false, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, firmwarePackage(), "FFMB_v2.10.zip", 2.1f, firmwarePackage());
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:05", 20605, "pw-m", "1.20");
        gbr1.refuse(Commands.SET_DEVICE_IN_DFU, false);

        openHome(true, false);
        runUntil(() -> "Failed to update the firmware.".equals(text(home, R.id.tvDfuResult)), 120);
        assertEquals("1.20", gbr1.getFirmware());
    }

    /**
     * DFU: a GBR1 that the server's password does not open is tried a few times, then the
     * update is reported as failed.
     */
    @Test
    public void deviceThatNeverConnectsForDfuEndsInAFailedUpdate() throws Exception {
        loginServer.setConfiguration(25, false, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, firmwarePackage(), "FFMB_v2.10.zip", 2.1f, firmwarePackage());
        SmartCoolerDevice gbr1 = new SmartCoolerDevice(app, SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:06",
                "F1:CA:E3:20:06:06", 20606, "pw-n", "1.20");
        SmartServer.Device entry = new SmartServer.Device();
        entry.smartDeviceTypeId = SmartDeviceType.SollatekGBR1.getSmartDeviceTypeId();
        entry.actualMAC = gbr1.getMac();
        entry.staticMAC = gbr1.getStaticMac();
        entry.defaultPassword = "pw-old";
        smartServer.addDevice(entry);

        openHome(true, false);
        runUntil(() -> "Failed to update the firmware.".equals(text(home, R.id.tvDfuResult)), 120);
    }

    /**
     * DFU without data download: a GBR1 whose firmware is newer than the server's is up to
     * date; it is set to deep sleep and reported as a success.
     */
    @Test
    public void deviceNewerThanTheServerFirmwareIsReportedUpToDate() throws Exception {
        loginServer.setConfiguration(25, false, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, firmwarePackage(), "FFMB_v2.10.zip", 2.1f, firmwarePackage());
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:07", 20607, "pw-o", "1.40");

        openHome(true, false);
        runUntil(() -> !loginServer.deepSleepStatuses().isEmpty() && new SqLiteDeepSleepDevices().count(app) == 0, 120);
        runFor(10);

        for (JsonObject status : loginServer.deepSleepStatuses()) {
            assertEquals("Success", status.get("FWStatus").getAsString());
            assertEquals(1, status.get("DeepSleep").getAsInt());
        }
        assertEquals("DFU Successful.", text(home, R.id.tvDfuResult));
        assertEquals("1.40", gbr1.getFirmware());
    }

    /**
     * DFU: a GBR1 that misses the first connection and is then upgraded comes back up to date
     * on the last attempt the limit allows, and is reported as a success.
     */
    @Test
    public void deviceUpgradedOnTheLastAttemptIsReportedUpToDate() throws Exception {
        loginServer.setConfiguration(25, false, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, firmwarePackage(), "FFMB_v2.10.zip", 2.1f, firmwarePackage());
        SmartCoolerDevice gbr1 = knownDevice(SmartDeviceType.SollatekGBR1, "1C:CA:E3:20:06:08", 20608, "pw-p", "1.20");
        DfuBootloader bootloader = new DfuBootloader(app, gbr1, "1.30");
        gbr1.ignoreConnects(1);

        openHome(true, false);
        runUntil(() -> !text(home, R.id.tvDfuResult).isEmpty(), 180);

        assertEquals("DFU Successful.", text(home, R.id.tvDfuResult));
        assertEquals(1, bootloader.transfers());
    }

    /** A firmware package as the Nordic library takes it: a zip with manifest.json and the application image. */
    private static byte[] firmwarePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(new byte[4096]);
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(new byte[64]);
        }
        return bytes.toByteArray();
    }

    /**
     * A controller after a factory reset: default MAC, serial and password; the server knows it by
     * its static MAC and holds its identity, with password "pw-" + serial.
     */
    private SmartCoolerDevice factoryResetDevice(SmartDeviceType type, String staticMac, String actualMac, long serial) {
        SmartCoolerDevice device = new SmartCoolerDevice(app, type, "1C:CA:E3:20:00:05", staticMac, 90005,
                GBRPassword.PWD_DEFAULT.getPassword(), type == SmartDeviceType.SollatekGBR1 ? "1.28" : "2.10");
        SmartServer.Device entry = new SmartServer.Device();
        entry.smartDeviceTypeId = type.getSmartDeviceTypeId();
        entry.smartDeviceSN = String.valueOf(serial);
        entry.actualMAC = actualMac;
        entry.staticMAC = staticMac;
        entry.defaultPassword = "pw-" + serial;
        entry.passwordGroups = new String[]{"lvl1", "lvl2", "lvl3", "lvl4", "lvl5"};
        entry.iBeaconUUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        entry.iBeaconMajor = 258;
        entry.iBeaconMinor = 3;
        entry.eddystoneUIDNamespace = "edd1ebeac04e5defa017";
        entry.eddystoneUIDInstance = "0123456789ab";
        entry.eddystoneURL = "https://www.example.com/c1";
        smartServer.addDevice(entry);
        return device;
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
        home = startHome();
        chooseDeviceTypes(gbr1, ffmb);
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
