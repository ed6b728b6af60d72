/*
 * Drives the login screen against AppScenario's stub servers and checks the results stored in
 * SPreferences. One test logs in with good credentials, waits for HomeActivity, and then checks
 * that the upload service started and that the configuration values and both firmware files were
 * saved. Another replaces the server with a route that cuts a firmware download short and calls
 * downloadFile directly. The last test sends four refused logins in a row on one activity and
 * tells each answer from the previous one by waiting for a new dialog.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.networkUtils.VHApiCallbackImpl;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.zendeto.androidlelibrary.config.SPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.server.ReplacementServer;

/** Logging in, and the messages of a refused login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppScenario {

    /**
     * The same text answers both an empty password and a wrong one, so the message alone cannot
     * tell the two dialogs apart.
     */
    private static final String WRONG_CREDENTIALS = "Username and password does not exist";

    @Test
    public void goodCredentialsFetchConfigurationAndFirmwareThenOpenHome() throws Exception {
        LoginActivity activity = launch(true);
        login(activity, USER, PASSWORD);
        // The answer comes from the stub server, so a single idle() is not enough and the test
        // polls until HomeActivity has been started.
        waitFor(() -> startedActivity(activity, HomeActivity.class) != null);

        // A successful login also starts UploadDataService, and it is the next service recorded on
        // the application's shadow.
        assertEquals(UploadDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(USER, SPreferences.getUserName(app));
        assertEquals(25, SPreferences.getDeviceConnectionTimeout(app));
        assertEquals(75, SPreferences.getConfigRSSI(app));
        assertEquals("1.3", SPreferences.getGBR1FWVersion(app));
        assertEquals("2.1", SPreferences.getFFMBFWVersion(app));
        // Each file is read back from the path stored in SPreferences, so the download and the
        // stored path are both checked, byte for byte, against the firmware the stub serves.
        assertArrayEquals(GBR1_FIRMWARE, Files.readAllBytes(new File(SPreferences.getGBR1FilePath(app)).toPath()));
        assertArrayEquals(FFMB_FIRMWARE, Files.readAllBytes(new File(SPreferences.getFFMBFilePath(app)).toPath()));
    }

    @Test
    public void cutFirmwareDownloadIsNoSuccess() throws Exception {
        // The shared server is closed before a new one with this single route is started, and the
        // same field is reassigned to the new server.
        server.close();
        // the connection drops after 1024 of the 4096 bytes the answer announces
        server = ReplacementServer.start().route("vh-server.example", "/7/", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
        });
        File file = new File(app.getFilesDir(), "DFU/GBR1_v1.30.zip");
        // downloadFile is called directly rather than through a login, and it must return false
        // for the truncated body.
        assertFalse(new VHApiCallbackImpl("https://vh-server.example/", app)
                .downloadFile("https://vh-server.example/7/GBR1_v1.30.zip", file.getPath(), null));
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        LoginActivity activity = launch(true);

        login(activity, USER, "");
        // The empty-password case is settled after one idle(); the server-side refusals below need
        // waitFor.
        idle();
        assertEquals(WRONG_CREDENTIALS, dialogMessage());
        // This dialog is kept so that the next wait can recognise a new dialog even though it
        // carries the same text.
        AlertDialog emptyFieldDialog = ShadowAlertDialog.getLatestAlertDialog();
        emptyFieldDialog.dismiss();

        login(activity, USER, "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != emptyFieldDialog && WRONG_CREDENTIALS.equals(dialogMessage()));
        // An empty bdToken shows that the refused login stored no token.
        assertEquals("", SPreferences.getBdToken(app));
        AlertDialog wrongPasswordDialog = ShadowAlertDialog.getLatestAlertDialog();

        // the server's allow-list of phone MACs leaves this phone out
        loginServer.addUser("other", PASSWORD, "0A:0B:0C:0D:0E:0F");
        // The password is correct and only the phone MAC is refused, so only the end of the
        // message is compared.
        login(activity, "other", PASSWORD);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wrongPasswordDialog
                && String.valueOf(dialogMessage()).endsWith("not supported for the application"));
        assertEquals("", SPreferences.getBdToken(app));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login stops at the connectivity message after a single idle(),
        // and HomeActivity is never started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login(activity, USER, PASSWORD);
        idle();
        assertEquals("Please check your internet connection and try again", dialogMessage());
        assertNull(startedActivity(activity, HomeActivity.class));
    }
}
