package stubs.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.brivibex.elstat.sdk.api.GetNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.NexoAuthorizationResult;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.api.NexoSyncListener;
import com.brivibex.elstat.sdk.api.NexoVerificationResult;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nexo.sdk.NexoLiteSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.NexoGen2Controller;
import stubs.server.NexoCloud;
import stubs.server.ReplacementServer;

/**
 * A short example of the lite SDK, run under Robolectric by NexoLiteExampleMain with the
 * replacement Nexo cloud and two stand-in Gen2 controllers: it authorizes, reads a store's cooler
 * metadata, updates it and reads it back, verifies the customer's controller and another
 * customer's, and syncs the data of its own. Not a test: its name keeps surefire from running it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NexoLiteExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
        try (ReplacementServer server = ReplacementServer.start()) {
            new NexoCloud().routeOn(server)
                    .addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17)
                    .addStore(17, "S-100", "Corner Shop", "40001234", "CA-9");
            NexoLiteSdk sdk = new NexoLiteSdk();

            NexoAuthorizationResult authorization = sdk.authorize(app);
            System.out.println("authorize: authorized=" + authorization.isAuthorized() + " error=" + authorization.getError());

            print("getMetadata", sdk.getMetadata(app, "S-100"));

            NexoCoolerMetadata update = new NexoCoolerMetadata();
            update.setStoreId("S-100");
            update.setStoreName("Corner Shop West");
            update.setControllerNexoId("40001234");
            UpdateNexoCoolerMetadataResult updated = sdk.updateMetadata(app, update);
            System.out.println("updateMetadata: updated=" + updated.isUpdated() + " error=" + updated.getError());

            print("getMetadata again", sdk.getMetadata(app, "S-100"));

            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            NexoGen2Controller own = new NexoGen2Controller(adapter, "C0:00:00:00:00:01", "40001234", 17).setAssetId("CA-9")
                    .setMatrix((byte) 1, (byte) 2, (byte) 3);
            for (int i = 0; i < 6; i++) {
                own.addPriorityRecord(340 + 5 * i, 1).addTwoMinuteRecord(700 + 5 * i, 150 - 5 * i, i % 3, 2 * i);
            }
            NexoGen2Controller other = new NexoGen2Controller(adapter, "C0:00:00:00:00:02", "40009999", 42);
            for (NexoGen2Controller controller : new NexoGen2Controller[]{own, other}) {
                NexoVerificationResult verification = sdk.verifyDevice(app, controller.device, -60);
                System.out.println("verifyDevice " + controller.name() + ": " + verification.getStatus()
                        + " serial=" + verification.getSerialNumber() + " error=" + verification.getError());
            }

            own.advertise(-60);
            List<String> progress = new ArrayList<>();
            AtomicReference<String> outcome = new AtomicReference<>();
            sdk.syncDeviceAsync(app, "40001234", 3, new NexoSyncListener() {
                @Override
                public void onCoolerProgress(String sn, float value) {
                    progress.add(String.valueOf(value));
                }

                @Override
                public void onSuccess(String sn, String json) {
                    outcome.set("data of " + sn + ": " + json);
                }

                @Override
                public void onError(String sn, NexoError error) {
                    outcome.set("error of " + sn + ": " + error);
                }
            });
            long end = System.currentTimeMillis() + 30000;
            while (outcome.get() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            System.out.println("syncDeviceAsync progress: " + progress);
            System.out.println("syncDeviceAsync " + (outcome.get() == null ? "gave no answer in 30 s" : outcome.get()));
            if (outcome.get() == null || !outcome.get().startsWith("data")) {
                throw new AssertionError("sync failed");
            }
        }
    }

    private static void print(String what, GetNexoCoolerMetadataResult result) {
        NexoCoolerMetadata m = result.getMetadata();
        System.out.println(what + ": " + (m == null ? "error=" + result.getError()
                : "store=" + m.getStoreId() + " name=" + m.getStoreName() + " controller=" + m.getControllerNexoId()
                + " coolerAsset=" + m.getCoolerAssetId()));
    }
}
