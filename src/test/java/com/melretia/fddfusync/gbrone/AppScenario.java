package com.melretia.fddfusync.gbrone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.melretia.fddfusync.gbrone.ui.HomeActivity;
import com.melretia.fddfusync.gbrone.ui.LoginActivity;
import com.zendeto.androidlelibrary.sqlite.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.LoginServer;
import stubs.server.ReplacementServer;

/**
 * What the app's tests share: the replacement login server with one technician, and the app as
 * a user meets it (launcher intent, permission answers, dialogs).
 */
public abstract class AppScenario {

    protected static final String USER = "technician";
    protected static final String PASSWORD = "s3cret";
    /** The Wi-Fi MAC a Robolectric phone reports. */
    protected static final String PHONE_MAC = "02:00:00:00:00:00";
    protected static final byte[] GBR1_FIRMWARE = "GBR1 firmware 1.30".getBytes(StandardCharsets.UTF_8);
    protected static final byte[] FFMB_FIRMWARE = "FFMB firmware 2.10".getBytes(StandardCharsets.UTF_8);
    protected static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    protected Application app;
    protected ReplacementServer server;
    protected LoginServer loginServer;
    /** The upload service {@link #startHome()} created; the test destroys it. */
    protected ServiceController<UploadDataService> service;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start();
        loginServer = new LoginServer()
                .addUser(USER, PASSWORD, PHONE_MAC)
                .setConfiguration(25, true, 75, true)
                .setFirmware("7", "GBR1_v1.30.zip", 1.3f, GBR1_FIRMWARE, "FFMB_v2.10.zip", 2.1f, FFMB_FIRMWARE)
                .register(server);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Stops the server and closes the library's database, which it keeps open process-wide, so the
     * next test opens its own.
     */
    @After
    public void stopServer() {
        server.close();
        SQLiteHelper.onDestroy();
    }

    /** Starts the app from its launcher intent, with the runtime permissions granted or not. */
    protected LoginActivity launch(boolean permissionsGranted) {
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the credentials and taps the login button. */
    protected void login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.edtUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.loginBtn).performClick();
    }

    /**
     * Logs in as the technician and waits for the home screen to be started (taking that start
     * and the upload service's from the app's queues).
     */
    protected void loginToHome() {
        LoginActivity activity = launch(true);
        login(activity, USER, PASSWORD);
        waitFor(() -> startedActivity(activity, HomeActivity.class) != null);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app).getNextStartedService();
    }

    /**
     * After a login: lets the system start the upload service the login asked for and opens the
     * home screen with Bluetooth on; the screen asks for the device types to service.
     */
    protected HomeActivity startHome() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        service = Robolectric.buildService(UploadDataService.class).create();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Picks the device types in the home screen's dialog and confirms, which starts the scan. */
    protected static void chooseDeviceTypes(boolean gbr1, boolean ffmb) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.cbGBR1)).setChecked(gbr1);
        ((CheckBox) dialog.findViewById(R.id.cbFFMB)).setChecked(ffmb);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The next activity started (the app's queue, oldest first), if it is of the given class. */
    protected static Intent startedActivity(android.app.Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && type.getName().equals(intent.getComponent().getClassName()) ? intent : null;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached in 20 s", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a TextView on the activity's screen shows. */
    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog shown, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
