/*
 * These tests open HomeActivity after a login with the device counter preset to 5. They check the
 * user, server and counter labels, show that choosing device types starts a scan, and log out
 * through the menu. A further test shows that a 401 during a deep-sleep upload keeps the queued
 * row and forces a new login. The tests reach UploadDataService through the shared service field
 * and its singleton, and the @After step destroys it.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeepSleepDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen after login. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppScenario {

    /** The service's receivers sit in the app-wide LocalBroadcastManager: remove them for the next test. */
    @After
    public void destroyService() {
        service.destroy();
    }

    /**
     * Logs in, stores a device counter of 5 and then starts the home screen, which shows the
     * stored counter.
     */
    private HomeActivity open() {
        loginToHome();
        // This must run before startHome, because the activity reads the counter when it is
        // created.
        SPreferences.setDeviceCounter(app, 5);
        return startHome();
    }

    @Test
    public void showsUserServerCountersScansAndLogsOut() {
        HomeActivity activity = open();
        assertEquals(USER, text(activity, R.id.tvUserName));
        assertEquals(SPreferences.getServerName(app), text(activity, R.id.tvServerName));
        assertEquals("Session Counter: 0", text(activity, R.id.txtSessionCounter));
        assertEquals("Device Counter: 5", text(activity, R.id.txtDeviceCounter));

        // The first flag maps to the GBR1 preference and the second to FFMB, and choosing types
        // also starts the service scan.
        chooseDeviceTypes(true, false);
        assertTrue(SPreferences.isFaultyGBR1(app));
        assertFalse(SPreferences.isFaultyFFMB(app));
        assertEquals("Scanning...", text(activity, R.id.tvConnectionStatus));
        assertTrue(UploadDataService.getInstance().isScanning());

        // Menu item 2 is the logout entry: it opens LoginActivity, stops UploadDataService, sets
        // the logout flag and clears the token to an empty string.
        shadowOf(activity).clickMenuItem(2);
        assertNotNull(startedActivity(activity, LoginActivity.class));
        assertEquals(UploadDataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(SPreferences.getIsLogout(app));
        assertEquals("", SPreferences.getBdToken(app));
    }

    /**
     * The server ends the session while a sleeping device's status waits to go up: its 401 stops
     * the upload pass and the next scan start sends the technician back to log in again.
     */
    @Test
    public void expiredSessionReturnsToLogin() {
        HomeActivity activity = open();
        loginServer.expireTokens();
        // One stored deep-sleep row with status 1 gives the upload pass something to send.
        SqLiteDeepSleepDevices asleep = new SqLiteDeepSleepDevices();
        asleep.setDeviceMac("1C:CA:E3:20:07:01");
        asleep.setStatus(1);
        asleep.save(app);
        // The broadcast starts the service's deep-sleep upload, and the expired token makes the
        // server reject it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD));
        // The service sets the unauthorized flag when it gets the 401, and the test waits for that
        // flag before going on.
        waitFor(() -> SPreferences.getIsUnauthorizedLoginRequired(app));
        // Starting a scan now shows the Session Expired dialog instead of scanning.
        chooseDeviceTypes(true, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session Expired", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(startedActivity(activity, LoginActivity.class));
        assertTrue(SPreferences.getIsLogout(app));
        // The row stays stored and the server recorded no status, so the upload is neither lost
        // nor half-sent.
        assertEquals(1, new SqLiteDeepSleepDevices().count(app));
        assertTrue(loginServer.deepSleepStatuses().isEmpty());

        // A fresh login clears the unauthorized flag.
        loginToHome();
        assertFalse(SPreferences.getIsUnauthorizedLoginRequired(app));
    }
}
