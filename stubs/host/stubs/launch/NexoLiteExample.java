package stubs.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.brivibex.elstat.sdk.api.GetNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.NexoAuthorizationResult;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;

import nexo.sdk.NexoLiteSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.NexoCloud;
import stubs.server.ReplacementServer;

/**
 * A short example of the lite SDK, run under Robolectric by NexoLiteExampleMain with the
 * replacement Nexo cloud: it authorizes, reads a store's cooler metadata, updates it and reads it
 * back. Not a test: its name keeps surefire from running it.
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
        }
    }

    private static void print(String what, GetNexoCoolerMetadataResult result) {
        NexoCoolerMetadata m = result.getMetadata();
        System.out.println(what + ": " + (m == null ? "error=" + result.getError()
                : "store=" + m.getStoreId() + " name=" + m.getStoreName() + " controller=" + m.getControllerNexoId()
                + " coolerAsset=" + m.getCoolerAssetId()));
    }
}
