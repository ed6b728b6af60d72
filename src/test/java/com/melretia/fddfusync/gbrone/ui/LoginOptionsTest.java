/*
 * One test walks the login screen's options in turn on a single activity: picking a server stage,
 * switching the language, long-pressing the version link for the release history, and
 * long-pressing to toggle local logs. Each dialog is reached through
 * ShadowAlertDialog.getLatestAlertDialog, and idle runs the click's work before the test checks
 * the preferences and labels.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.zendeto.androidlelibrary.config.SPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Server stage, language, version history and the local-log toggle on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsTest extends AppScenario {

    @Test
    public void stageLanguageHistoryAndLogs() throws Exception {
        LoginActivity activity = launch(true);

        activity.findViewById(R.id.txtServerSelect).performClick();
        // List index 1 stores server stage 2 and labels the picker "QA".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(2, SPreferences.getServerStage0(app));
        assertEquals("QA", text(activity, R.id.txtServerSelect));

        activity.findViewById(R.id.llay_change_language).performClick();
        // Choosing the second language reloads the on-screen texts in place, so even the login
        // button shows the Spanish text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Español", text(activity, R.id.txtChangeLanguage));
        assertEquals("Iniciar sesión", text(activity, R.id.loginBtn));

        activity.findViewById(R.id.linkToVersion).performLongClick();
        idle();
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is the raw release_history resource, and both sides are trimmed so
        // that leading and trailing whitespace does not count.
        try (InputStream in = app.getResources().openRawResource(R.raw.release_history)) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), dialogMessage().trim());
        }
        assertTrue(history.isShowing());

        // The current flag is read first so the check holds either way: one long press flips it,
        // and the toast names the new state.
        boolean logs = SPreferences.isLocalLogsEnable(app);
        activity.findViewById(R.id.enableLogs).performLongClick();
        assertEquals(!logs, SPreferences.isLocalLogsEnable(app));
        assertEquals(logs ? "Log Disabled" : "Log Enabled", ShadowToast.getTextOfLatestToast());
        // Toggling logs must leave the login activity running.
        assertFalse(activity.isFinishing());
    }
}
