/*
 * Each test logs in, restarts LoginActivity and checks where the restart leads: to the home screen
 * with the upload service started, to a logout when the stub server has expired its tokens, to the
 * filled login form when there is no network, to an error when the update download is cut short,
 * or to a downloaded update offered for install. A test first changes the shared stub login
 * server, the network or the download server, and only then launches. It then polls with waitFor
 * until the expected dialog or activity shows up.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.zendeto.androidlelibrary.config.SPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.ReplacementServer;

/** A restart while logged in goes through the update check, to the home screen or an update. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest extends AppScenario {

    @Test
    public void restartWithoutUpdateOpensHome() {
        loginToHome();
        // The restarted activity is kept so that startedActivity can look for the intent it fires.
        LoginActivity restarted = launch(true);
        waitFor(() -> startedActivity(restarted, HomeActivity.class) != null);
        // The home path also starts UploadDataService, which the application shadow records as its
        // next started service.
        assertEquals(UploadDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restartWithExpiredTokenLogsOut() {
        loginToHome();
        loginServer.expireTokens();
        LoginActivity restarted = launch(true);
        // waitFor keeps polling because the token check answers asynchronously, and the check only
        // passes once the app's 401 dialog text appears.
        waitFor(() -> "401 Error Message Shown to User Token Expired".equals(dialogMessage()));
        // The expired token must both set the logout flag and keep the restart from opening
        // HomeActivity.
        assertTrue(SPreferences.getIsLogout(app));
        assertNull(startedActivity(restarted, HomeActivity.class));
    }

    @Test
    public void restartWithoutNetworkShowsTheLoginScreen() {
        loginToHome();
        // A null active network makes ConnectivityManager report no connection, so the restart
        // shows the login form with the saved user name instead of checking with the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity restarted = launch(true);
        assertEquals(USER, text(restarted, R.id.edtUserName));
        assertNull(startedActivity(restarted, HomeActivity.class));
    }

    @Test
    public void restartWithCutUpdateDownloadOffersNoInstall() throws Exception {
        loginToHome();
        // The empty byte array does not matter here, because the replacement server below answers
        // the download path built from build number 12.
        loginServer.setNewestApp("2.0", true, 12, "FDDFuSync-2.0.apk", new byte[0]);
        // The old server is closed before its replacement starts, and loginServer is registered
        // again on the new one so the login exchanges still get answers.
        server.close();
        // the connection drops after 1024 of the 4096 bytes the answer announces
        server = ReplacementServer.start().route("qa-server.example", "/12/", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
        });
        loginServer.register(server);

        launch(true);
        // String.valueOf turns a missing dialog message into "null", so endsWith does not throw
        // while no dialog is shown yet.
        waitFor(() -> String.valueOf(dialogMessage()).endsWith("File not found!"));
    }

    @Test
    public void restartWithExpiredTokenLeavesNoProgressShown() {
        loginToHome();
        loginServer.expireTokens();
        launch(true);
        waitFor(() -> "401 Error Message Shown to User Token Expired".equals(dialogMessage()));
        // Of every dialog Robolectric recorded, no ProgressDialog may still be showing once the
        // 401 message is up.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void restartWithUpdateDownloadsAndOffersInstall() throws Exception {
        // The APK content is arbitrary text, and later it is compared byte for byte with the saved
        // file.
        byte[] apk = "new app build 2.0".getBytes(StandardCharsets.UTF_8);
        loginToHome();
        loginServer.setNewestApp("2.0", true, 12, "FDDFuSync-2.0.apk", apk);

        LoginActivity restarted = launch(true);
        waitFor(() -> "New version of application is ready to install".equals(dialogMessage()));
        // The download lands in the APK folder of the app's external files directory, under the
        // file name given to setNewestApp.
        File file = new File(app.getExternalFilesDir(null), "APK/FDDFuSync-2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // the login screen stays under the offer instead of checking for the update again
        assertNotNull(restarted.findViewById(R.id.txtServerSelect));

        // idle runs the work queued by the click before the test reads the next started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = shadowOf(restarted).getNextStartedActivity();
        // The install intent must carry the install action, the APK MIME type and a content URI
        // with the app's provider authority.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.melretia.fddfusync.gbrone.provider", install.getData().getAuthority());
    }
}
