/*
 * Runs NexoLiteSdk's device work (verification, sync, auto-connect, and ProceduresManager reads
 * and writes) against NexoGen2Controller instances built on Robolectric's Bluetooth adapter. A
 * local server holds an account for customer 17. Each controller gets a MAC, a serial and a
 * customer number, where null marks a decommissioned controller. Blocking calls run through
 * inBackground and async calls through listeners, while SdkTestSupport.runUntil idles the main
 * looper so posted callbacks run. Procedure tests first authorize and verify the controller
 * through connect. startDownload instead runs DataSyncTask.downloadData on its own thread to test
 * how it waits for data.
 */
package nexo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.nexo.scan.DataSyncTask;
import app.nexo.sync.PayloadMapper;

import com.brivibex.elstat.model.cloud.PayLoad;
import com.brivibex.elstat.model.cloud.PayLoadEntry;
import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.procedure.ProceduresManager;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.api.NexoError.NexoErrorType;
import com.brivibex.elstat.sdk.api.NexoSyncListener;
import com.brivibex.elstat.sdk.api.NexoVerificationListener;
import com.brivibex.elstat.sdk.api.NexoVerificationResult;
import com.brivibex.elstat.sdk.api.NexoVerificationResult.NexoVerificationStatus;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nexo.sdk.error.NexoErrorException;
import stubs.device.NexoGen2Controller;
import stubs.server.NexoCloud;
import stubs.server.ReplacementServer;

/** The SDK's device jobs against the Gen2 controller stand-in and the NexoCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NexoLiteSdkDeviceTest {
    private Application app;
    private BluetoothAdapter adapter;
    private ReplacementServer server;
    private final NexoLiteSdk sdk = new NexoLiteSdk();
    /**
     * Holds the thread of the current startDownload, kept so a test can interrupt it.
     */
    private Thread downloader;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        // All eight checked permissions are granted, so failures here come from the device or the
        // account.
        SdkTestSupport.grantPermissions(app);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Reports the adapter as enabled. Every controller in these tests is built on this
        // adapter.
        shadowOf(adapter).setEnabled(true);
        server = ReplacementServer.start();
        // Only customer 17 has an account. Controllers with another customer number, or none, fail
        // verification.
        new NexoCloud().routeOn(server).addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void ownControllerVerifiesAuthorizedAndAnotherCustomersOrADecommissionedOneDoesNot() throws Exception {
        // This controller shares customer 17 with the account. The other has customer 42, and the
        // decommissioned one has none.
        NexoGen2Controller own = new NexoGen2Controller(adapter, "C0:00:00:00:00:01", "40001234", 17);
        NexoGen2Controller other = new NexoGen2Controller(adapter, "C0:00:00:00:00:02", "40009999", 42);
        NexoGen2Controller decommissioned = new NexoGen2Controller(adapter, "C0:00:00:00:00:05", "40007777", null);
        // Verification needs a signed-in SDK, as the next test shows.
        assertTrue(sdk.authorize(app).isAuthorized());

        NexoVerificationResult result = sdk.verifyDevice(app, own.device, -60);
        assertEquals(NexoVerificationStatus.AUTHORIZED, result.getStatus());
        assertEquals("40001234", result.getSerialNumber());
        assertEquals(NexoVerificationStatus.NOT_AUTHORIZED, sdk.verifyDevice(app, decommissioned.device, -60).getStatus());

        // The async path reports an unauthorized controller by handing back the very
        // BluetoothDevice that was scanned.
        assertSame(other.device, verifyAsync(other.device, -70));
    }

    @Test
    public void verifyBeforeAuthorizeIsInvalidCredentialsAndAuthorizedAfter() throws Exception {
        NexoGen2Controller own = new NexoGen2Controller(adapter, "C0:00:00:00:00:07", "40001234", 17);

        // Before sign-in the answer is not NOT_AUTHORIZED. It is ERROR_DURING_VERIFICATION
        // carrying INVALID_CREDENTIALS.
        NexoVerificationResult result = sdk.verifyDevice(app, own.device, -60);
        assertEquals(NexoVerificationStatus.ERROR_DURING_VERIFICATION, result.getStatus());
        assertEquals(NexoErrorType.INVALID_CREDENTIALS_ERROR, result.getError().getErrorType());
        assertEquals(NexoErrorType.INVALID_CREDENTIALS_ERROR, ((NexoError) verifyAsync(own.device, -60)).getErrorType());

        // The earlier failure is not kept: after sign-in the same controller verifies.
        assertTrue(sdk.authorize(app).isAuthorized());
        assertEquals(NexoVerificationStatus.AUTHORIZED, sdk.verifyDevice(app, own.device, -60).getStatus());
    }

    @Test
    public void syncReportsProgressAndReturnsTheControllersDataAsJson() throws Exception {
        // The matrix includes -1, so signed bytes must pass through unchanged.
        NexoGen2Controller controller = new NexoGen2Controller(adapter, "C0:00:00:00:00:03", "40001234", 17)
                .setAssetId("CA-9").setMatrix((byte) 1, (byte) 2, (byte) -1);
        // The expected values follow (raw - 300) / 10 for all three series; for example 355 gives
        // 5.5 and 150 gives -15.
        int[] appTemp = {345, 350, 355, 360, 365};          // 4.5 .. 6.5 °C
        int[] heaterTemp = {700, 705, 710, 715, 720};       // 40 .. 42 °C
        int[] evapTemp = {150, 145, 140, 135, 130};         // -15 .. -17 °C
        int[] doors = {3, 0, 1, 2, 5};
        int[] motions = {12, 0, 7, 1, 4};
        for (int i = 0; i < 5; i++) {
            // Each pass adds one priority record and one two-minute record, giving five of each in
            // order.
            controller.addPriorityRecord(appTemp[i], 1).addTwoMinuteRecord(heaterTemp[i], evapTemp[i], doors[i], motions[i]);
        }
        // Advertising lets the sync find this controller by its serial. The out-of-reach test
        // builds no controller at all.
        controller.advertise(-60);

        List<Float> progress = new ArrayList<>();
        // 3 is the retry count passed to syncDeviceAsync.
        Object outcome = sync("40001234", 3, progress);

        JsonNode sync = new ObjectMapper().readTree((String) outcome);
        assertEquals("2.1.7", sync.at("/controller/firmwareVersion").asText());
        assertEquals("CA-9", sync.at("/controller/assetId").asText());
        JsonNode payload = sync.get("payload");
        assertValues(payload.at("/appTemp/data"), 4.5, 5, 5.5, 6, 6.5);
        assertValues(payload.at("/htMaxTemp/data"), 40, 40.5, 41, 41.5, 42);
        assertValues(payload.at("/evapTemp/data"), -15, -15.5, -16, -16.5, -17);
        assertValues(payload.at("/doorCount/data"), 3, 0, 1, 2, 5);
        assertValues(payload.at("/motionCount/data"), 12, 0, 7, 1, 4);
        assertValues(payload.at("/matrix/data"), 1, 2, -1);
        assertEquals(0f, progress.get(0), 0);
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        // With the first value 0 and the last 1, more than three reports means at least two in
        // between.
        assertTrue(progress.toString(), progress.size() > 3);
    }

    @Test
    public void syncOfAControllerOutOfReachIsBluetoothConnectionError() throws Exception {
        // No controller with this serial exists, and the expected result is
        // BLUETOOTH_CONNECTION_ERROR.
        Object outcome = sync("40005555", 2, new ArrayList<>());
        assertEquals(NexoErrorType.BLUETOOTH_CONNECTION_ERROR, ((NexoError) outcome).getErrorType());
    }

    @Test
    public void syncOfADecommissionedControllerIsNotAuthorizedAndDisconnects() throws Exception {
        NexoGen2Controller controller = new NexoGen2Controller(adapter, "C0:00:00:00:00:06", "40007777", null)
                .addPriorityRecord(345, 1).addTwoMinuteRecord(700, 150, 1, 1);
        controller.advertise(-60);
        Object outcome = sync("40007777", 1, new ArrayList<>());
        assertEquals(NexoErrorType.DEVICE_NOT_AUTHORIZED, ((NexoError) outcome).getErrorType());
        // After the refusal the device state must be DISCONNECTED, so a refused sync does not
        // leave the link open.
        assertEquals(NexoDeviceInfo.NexoDeviceState.DISCONNECTED,
                DeviceInfoController.getInstance(app).getSync().getDeviceState(new NexoIdentifier("40007777")));
    }

    @Test
    public void setAutoConnectDecidesWhetherTheManagerConnectsByItself() throws Exception {
        NexoGen2Controller controller = new NexoGen2Controller(adapter, "C0:00:00:00:00:04", "40001234", 17);
        assertTrue(sdk.authorize(app).isAuthorized());
        assertEquals(NexoVerificationStatus.AUTHORIZED, sdk.verifyDevice(app, controller.device, -60).getStatus());
        NexoIdentifier identifier = new NexoIdentifier("40001234");

        // With auto-connect off, a read on a verified but unconnected controller fails with
        // DISCONNECTED.
        sdk.setAutoConnect(app, false);
        try {
            inBackground(() -> ProceduresManager.getInstance(app).getDeviceFirmwareVersion(identifier));
            throw new AssertionError("read without a link");
        } catch (ExecutionException e) {
            assertEquals(NexoBleError.NexoBleErrorType.DISCONNECTED, ((NexoBleError) e.getCause()).getErrorType());
        }
        // No procedure reached the controller, so the failed read did not open a link first.
        assertTrue(controller.procedures().isEmpty());

        sdk.setAutoConnect(app, true);
        // Turning auto-connect back on lets the same read connect by itself and return the
        // firmware version.
        assertEquals("2.1.7", inBackground(() -> ProceduresManager.getInstance(app).getDeviceFirmwareVersion(identifier)));
    }

    @Test
    public void motionCountsDecodeFromTheirFirstValue() {
        PayLoad payLoad = new PayLoad();
        // The hex value 0C000700 is expected to map to the two counts 12 and 7.
        payLoad.getMotionCount().add(new PayLoadEntry("2026-01-01T00:00:00Z", 0, "0C000700"));
        List<? extends Number> motions = PayloadMapper.createSyncData(app, new NexoIdentifier("40001234"), payLoad)
                .getPayload().getMotionCount().getData();
        assertEquals("[12, 7]", motions.toString());
    }

    @Test
    public void syncWokenBeforeItsDataArrivesWaitsForTheData() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        DataSyncTask task = DataSyncTask.create(app, new NexoIdentifier("40001234"), null);
        // startDownload returns only once the downloader is parked in WAITING.
        startDownload(task, outcome);
        // A wake-up before the data has come, as Object.wait allows
        synchronized (task) {
            task.notifyAll();
        }
        // The download must go back to waiting after the early wake-up, and still finish with the
        // controller's one record, whose motion count is 12.
        SdkTestSupport.runUntil(() -> outcome.get() != null);
        assertValues(new ObjectMapper().readTree((String) outcome.get()).at("/payload/motionCount/data"), 12);
    }

    @Test
    public void syncInterruptedWhileWaitingFailsAndKeepsTheInterrupt() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        NexoGen2Controller controller = startDownload(DataSyncTask.create(app, new NexoIdentifier("40001234"), null), outcome);
        // Interrupts the downloader while it waits for the data.
        downloader.interrupt();
        // Waits both for the outcome and for procedure 25 to reach the controller, which the
        // interrupted download is also expected to send.
        SdkTestSupport.runUntil(() -> outcome.get() != null && controller.procedures().contains(25));
        // The result is GENERIC_ERROR, with the thread's interrupt flag still set when the
        // exception was caught.
        assertEquals("GENERIC_ERROR interrupted", outcome.get());
    }

    @Test
    public void aOneByteReplyToAShortReadIsAProcedureError() throws Exception {
        // The reply set up here is one byte long, and the expire-days read must reject it.
        NexoIdentifier identifier = connect(new NexoGen2Controller(adapter, "C0:00:00:00:00:09", "40001234", 17).setReply(72, 30));
        try {
            inBackground(() -> ProceduresManager.getInstance(app).getBluetoothExpireDaysNumber(identifier));
            throw new AssertionError("read a short from one byte");
        } catch (ExecutionException e) {
            // The failure arrives as the cause of the ExecutionException from future.get in
            // inBackground.
            assertEquals(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR, ((NexoBleError) e.getCause()).getErrorType());
        }
    }

    @Test
    public void serviceModeFlagsKeepTheirSlotsWhenTheTopBitIsClear() throws Exception {
        // In the expected result, 0x01 sets pump and leaves compressor clear. 0x40 has only bit 6
        // set and lands in flag slot 1, so slots run from the top bit down and slot 0 stays false.
        NexoIdentifier identifier = connect(new NexoGen2Controller(adapter, "C0:00:00:00:00:0A", "40001234", 17).setReply(38, 1, 0x01, 0x40));
        // Field visibility lets Jackson serialize the result from its fields, without getters.
        JsonNode mode = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .valueToTree(inBackground(() -> ProceduresManager.getInstance(app).enterServiceMode(identifier, true)));
        assertTrue(mode.at("/hcParameter/pump").asBoolean());
        assertFalse(mode.at("/hcParameter/compressor").asBoolean());
        assertEquals("[false,true,false,false,false,false,false,false]", mode.at("/sfParameter/flags").toString());
    }

    @Test
    public void parametersWithCodesAbove127AreFound() throws Exception {
        // Code 200 reads as -56 in a signed Java byte. The expected key set holds 200, so the
        // lookup has to treat codes as unsigned.
        NexoIdentifier identifier = connect(new NexoGen2Controller(adapter, "C0:00:00:00:00:0B", "40001234", 17).setReply(26, 200, 5, 3, 0, 10, 1, 1));
        Map<Integer, ?> parameters = inBackground(() -> ProceduresManager.getInstance(app)
                .getNexoParameters(identifier, Collections.singletonList(200), false, null, null, null));
        assertEquals(Collections.singleton(200), parameters.keySet());
    }

    @Test
    public void commissioningSendsTheCustomerCodeInAsciiDigitsOnAnArabicPhone() throws Exception {
        NexoGen2Controller controller = new NexoGen2Controller(adapter, "C0:00:00:00:00:0C", "40001234", 17);
        NexoIdentifier identifier = connect(controller);
        Locale phone = Locale.getDefault();
        // In an Arabic default locale, Java's locale-aware number formatting can give Arabic-Indic
        // digits. The assertion below requires ASCII digits in the name.
        Locale.setDefault(new Locale("ar"));
        try {
            inBackground(() -> {
                ProceduresManager.getInstance(app).setCustomer(identifier, 42, CommissioningType.COMMISSIONED);
                return null;
            });
        } finally {
            // Restores the JVM-wide default so later tests do not run in Arabic.
            Locale.setDefault(phone);
        }
        // Customer number 42 appears zero-padded to three digits.
        assertEquals("NX2-40001234-042", controller.name());
    }

    /** Authorizes, verifies the controller and gives its identifier; reads then connect by themselves. */
    private NexoIdentifier connect(NexoGen2Controller controller) {
        assertTrue(sdk.authorize(app).isAuthorized());
        assertEquals(NexoVerificationStatus.AUTHORIZED, sdk.verifyDevice(app, controller.device, -60).getStatus());
        // The identifier is built from the serial alone, 40001234, which every controller passed
        // to connect carries.
        return new NexoIdentifier("40001234");
    }

    /**
     * Runs task.downloadData on the field downloader against a controller with one record, and gives
     * the controller once the thread waits for the data. The outcome is the JSON, or the error type
     * and whether the thread is left interrupted.
     */
    private NexoGen2Controller startDownload(DataSyncTask task, AtomicReference<Object> outcome) throws Exception {
        // One record; by the argument order used in the sync test, its door count is 3 and its
        // motion count is 12.
        NexoGen2Controller controller = new NexoGen2Controller(adapter, "C0:00:00:00:00:08", "40001234", 17)
                .addPriorityRecord(345, 1).addTwoMinuteRecord(700, 150, 3, 12);
        controller.advertise(-60);
        // downloadData is called directly rather than through syncDeviceAsync, so the sign-in
        // happens here.
        assertTrue(sdk.authorize(app).isAuthorized());
        downloader = new Thread(() -> {
            try {
                outcome.set(task.downloadData(1));
            } catch (NexoErrorException e) {
                // Records the error type and whether the interrupt flag survived, read on the
                // downloader thread before it ends.
                outcome.set(e.toNexoError().getErrorType() + (Thread.currentThread().isInterrupted() ? " interrupted" : ""));
            }
        });
        downloader.start();
        // Returns only once the controller has received procedure 5 and the thread is parked in
        // WAITING, so callers act while it waits for the data.
        SdkTestSupport.runUntil(() -> controller.procedures().contains(5) && downloader.getState() == Thread.State.WAITING);
        return controller;
    }

    /** Runs verifyDeviceAsync and gives the serial number, the unauthorized device or the NexoError it answers with. */
    private Object verifyAsync(BluetoothDevice scanned, int rssi) throws Exception {
        // Each listener branch stores a different type: a String serial, a BluetoothDevice when
        // unauthorized, or a NexoError. Callers tell them apart by type.
        AtomicReference<Object> outcome = new AtomicReference<>();
        sdk.verifyDeviceAsync(app, scanned, rssi, new NexoVerificationListener() {
            @Override
            public void onAuthorized(BluetoothDevice device, String sn) {
                outcome.set(sn);
            }

            @Override
            public void onUnauthorized(BluetoothDevice device) {
                outcome.set(device);
            }

            @Override
            public void onError(String sn, NexoError error) {
                outcome.set(error);
            }
        });
        SdkTestSupport.runUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Runs syncDeviceAsync and gives its JSON or its NexoError. */
    private Object sync(String serial, int retries, List<Float> progress) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        sdk.syncDeviceAsync(app, serial, retries, new NexoSyncListener() {
            @Override
            public void onCoolerProgress(String sn, float value) {
                // Progress values land in the caller's list in the order they are reported.
                progress.add(value);
            }

            @Override
            public void onSuccess(String sn, String json) {
                outcome.set(json);
            }

            @Override
            public void onError(String sn, NexoError error) {
                outcome.set(error);
            }
        });
        SdkTestSupport.runUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    /**
     * Runs call on its own thread while this thread idles the main looper, so callbacks the call
     * may wait on can run. A failure comes back from get as an ExecutionException with the
     * original as its cause.
     */
    private static <T> T inBackground(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(call);
            SdkTestSupport.runUntil(future::isDone);
            return future.get();
        } finally {
            // Shutdown lets the idle worker thread end. It does not interrupt a task still running
            // after a timeout.
            executor.shutdown();
        }
    }

    /**
     * Checks the length first, then each element within 0.001; the whole array serves as the
     * failure message.
     */
    private static void assertValues(JsonNode array, double... expected) {
        assertEquals(array.toString(), expected.length, array.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(array.toString(), expected[i], array.get(i).asDouble(), 0.001);
        }
    }
}
