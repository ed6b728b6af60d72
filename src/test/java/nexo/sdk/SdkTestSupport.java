/*
 * Holds the steps every SDK test shares: clearing the SDK's static singletons by reflection,
 * granting the permissions the SDK checks, and pumping the main looper until a condition holds.
 * resetSdk is called at the start of each test's setup. runUntil is how the tests wait on async
 * SDK work, because callbacks posted to the main looper run only when it is idled from the test
 * thread.
 */
package nexo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the SDK tests. */
final class SdkTestSupport {

    /** The SDK's process-wide singletons; Robolectric keeps static state from test to test. */
    private static final String[] SINGLETONS = {
            "app.nexo.scan.AuthorizedDeviceResolver", "app.nexo.scan.CoolerMetadataLoader",
            "app.nexo.scan.CoolerMetadataUpdater", "app.nexo.scan.CredentialsAuthenticator",
            "app.nexo.scan.PermissionChecker", "app.nexo.sync.MainThreadNotifier", "nexo.sdk.cache.InProgressRegistry",
            "com.brivibex.elstat.cloud.CloudApiManager", "com.brivibex.elstat.cloud.CloudController",
            "com.brivibex.elstat.cloud.CredentialsController", "com.brivibex.elstat.nexo.ble.NexoBleManager",
            "com.brivibex.elstat.nexo.device.DeviceConnectionController", "com.brivibex.elstat.nexo.device.DeviceDataController",
            "com.brivibex.elstat.nexo.device.DeviceInfoController", "com.brivibex.elstat.nexo.procedure.ProceduresManagerImpl",
            "com.brivibex.elstat.nexo.protocol.NexoBleGen2DeviceProtocolManager",
            "com.brivibex.elstat.nexo.scanner.NexoBleDeviceScanner", "com.brivibex.elstat.request.RequestManager",
            "com.brivibex.elstat.usecase.ContinuousDeviceDiscoverUseCase", "com.brivibex.elstat.utils.EnvironmentUtils",
    };

    /**
     * No instances; every member is static.
     */
    private SdkTestSupport() {
    }

    /** Forgets every singleton, so each test starts from a fresh process state. */
    static void resetSdk() throws Exception {
        // Each class in SINGLETONS is loaded by name, so a renamed class makes the reset fail with
        // ClassNotFoundException.
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static finals are left alone; only static fields that can be reassigned are
                // cleared.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    // Boolean fields go back to false and all other fields to null.
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /** Grants the eight permissions the SDK checks, except those left out. */
    static void grantPermissions(Application app, String... leftOut) {
        // The full set of eight checked permissions. Only those named in leftOut are skipped.
        String[] all = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK};
        for (String permission : all) {
            // With no leftOut arguments the list is empty, and all eight are granted.
            if (!java.util.Arrays.asList(leftOut).contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs queued main-looper tasks on this thread so callbacks can set what done reads.
            // The 5 ms sleep leaves time for background threads.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // One last idle runs anything posted just before done turned true.
        ShadowLooper.idleMainLooper();
    }
}
