/*
 * Drives NexoLiteSdk's cloud calls (authorize, getMetadata, updateMetadata and their async forms)
 * against a local ReplacementServer on which NexoCloud serves accounts and stores. setUp resets
 * the SDK singletons before it starts the server, so no state from an earlier test can answer for
 * this one. Async tests capture the listener's result in an AtomicReference and pump the main
 * looper with SdkTestSupport.runUntil until it is set. Synchronous calls return result objects
 * whose error type the failure tests check. An account sees only stores carrying its own customer
 * number, 17 here.
 */
package nexo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brivibex.elstat.sdk.api.GetNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.NexoAuthorizationListener;
import com.brivibex.elstat.sdk.api.NexoAuthorizationResult;
import com.brivibex.elstat.sdk.api.NexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.api.NexoError.NexoErrorType;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.NexoCloud;
import stubs.server.ReplacementServer;

/** The SDK's cloud jobs against the NexoCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NexoLiteSdkCloudTest {
    private Application app;
    /**
     * Started fresh for each test. Closing it early makes the cloud unreachable.
     */
    private ReplacementServer server;
    private NexoCloud cloud;
    /**
     * JUnit builds a new test instance per test, so each test gets its own NexoLiteSdk.
     */
    private final NexoLiteSdk sdk = new NexoLiteSdk();

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the SDK, so singletons left by the previous test are gone.
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start();
        // Store S-100 belongs to customer 17, the number the tests' accounts are created with.
        cloud = new NexoCloud().routeOn(server)
                .addStore(17, "S-100", "Corner Shop", "40001234", "CA-9");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void authorizeAsyncSignsInAndReportsOnMainThread() throws Exception {
        // Registers the SDK's configured account with the matching password for customer 17.
        cloud.addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17);
        SdkTestSupport.grantPermissions(app);
        AtomicReference<Object> outcome = new AtomicReference<>();
        sdk.authorizeAsync(app, new NexoAuthorizationListener() {
            @Override
            public void onAuthorizationSuccessful() {
                // Records the looper of the calling thread; on the main thread that is the main
                // looper.
                outcome.set(Looper.myLooper());
            }

            @Override
            public void onError(String sn, NexoError error) {
                outcome.set(error);
            }
        });
        SdkTestSupport.runUntil(() -> outcome.get() != null);
        // Passes only if success was reported on the main thread. An error would leave a NexoError
        // here and fail assertSame.
        assertSame(Looper.getMainLooper(), outcome.get());
    }

    @Test
    public void wrongAccountIsInvalidCredentials() {
        // Same account name with another password, so the server rejects the sign-in.
        cloud.addAccount(LiteSdkConfig.CLOUD_ACCOUNT, "another-key", 17);
        SdkTestSupport.grantPermissions(app);
        NexoAuthorizationResult result = sdk.authorize(app);
        assertFalse(result.isAuthorized());
        assertEquals(NexoErrorType.INVALID_CREDENTIALS_ERROR, result.getError().getErrorType());
    }

    @Test
    public void missingPermissionIsSecurityError() {
        cloud.addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17);
        // Every permission except fine location is granted, and authorize must answer with
        // SECURITY_ERROR.
        SdkTestSupport.grantPermissions(app, Manifest.permission.ACCESS_FINE_LOCATION);
        NexoAuthorizationResult result = sdk.authorize(app);
        assertFalse(result.isAuthorized());
        assertEquals(NexoErrorType.SECURITY_ERROR, result.getError().getErrorType());
    }

    @Test
    public void unreachableCloudIsNoNetworkError() {
        SdkTestSupport.grantPermissions(app);
        // Closing the server before the call makes the connection fail, which maps to
        // NO_NETWORK_ERROR. No account is needed for this.
        server.close();
        assertEquals(NexoErrorType.NO_NETWORK_ERROR, sdk.authorize(app).getError().getErrorType());
    }

    @Test
    public void getMetadataAsyncReadsTheStoreAndAnUnknownStoreIsNotFound() throws Exception {
        // Store S-200 belongs to customer 42, outside the signed-in account's customer 17.
        cloud.addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17)
                .addStore(42, "S-200", "Other Customer's Shop", "40009999", "CA-1");
        AtomicReference<NexoCoolerMetadata> received = new AtomicReference<>();
        sdk.getMetadataAsync(app, "S-100", new NexoCoolerMetadataListener() {
            @Override
            public void onNexoCoolerMetadataReceived(NexoCoolerMetadata metadata) {
                received.set(metadata);
            }

            @Override
            public void onError(String sn, NexoError error) {
                // This is thrown while runUntil idles the main looper, so an error fails the test
                // at once instead of running into the timeout.
                throw new AssertionError(error.toString());
            }
        });
        SdkTestSupport.runUntil(() -> received.get() != null);
        assertEquals("S-100", received.get().getStoreId());
        assertEquals("Corner Shop", received.get().getStoreName());
        assertEquals("40001234", received.get().getControllerNexoId());
        assertEquals("CA-9", received.get().getCoolerAssetId());

        GetNexoCoolerMetadataResult unknown = sdk.getMetadata(app, "S-200");
        // Another customer's store comes back as NOT_FOUND with no metadata.
        assertNull(unknown.getMetadata());
        assertEquals(NexoErrorType.NOT_FOUND_ERROR, unknown.getError().getErrorType());
    }

    @Test
    public void updateMetadataAsyncIsReadBack() throws Exception {
        cloud.addAccount(LiteSdkConfig.CLOUD_ACCOUNT, LiteSdkConfig.CLOUD_PASSWORD, 17);
        // The cooler asset id is left unset in this update.
        NexoCoolerMetadata update = new NexoCoolerMetadata();
        update.setStoreId("S-100");
        update.setStoreName("Corner Shop West");
        update.setControllerNexoId("40005678");
        AtomicReference<Object> outcome = new AtomicReference<>();
        sdk.updateMetadataAsync(app, update, new UpdateNexoCoolerMetadataListener() {
            @Override
            public void onUpdateSuccessful() {
                outcome.set(true);
            }

            @Override
            public void onError(String sn, NexoError error) {
                outcome.set(error);
            }
        });
        SdkTestSupport.runUntil(() -> outcome.get() != null);
        assertEquals(true, outcome.get());

        NexoCoolerMetadata read = sdk.getMetadata(app, "S-100").getMetadata();
        assertEquals("Corner Shop West", read.getStoreName());
        assertEquals("40005678", read.getControllerNexoId());
        // The asset id was not sent in the update and keeps its old value CA-9, so unset fields do
        // not overwrite stored ones.
        assertEquals("CA-9", read.getCoolerAssetId());
        // Sending the same update again, synchronously, must still succeed.
        assertTrue(sdk.updateMetadata(app, update).isUpdated());
    }
}
