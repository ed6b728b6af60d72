/*
 * Launches the login activity through AppScenario's launch helper and checks what the first screen
 * shows: the application class, the hub MAC label built from PHONE_MAC, the server and language
 * choices, the version link and the username hint.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.melreTiaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app boots and its launcher activity shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest extends AppScenario {

    @Test
    public void bootsToLoginScreen() {
        // The login tests also call launch(true); PermissionFlowTest calls launch(false) when it
        // needs the permission request still open and the login button hidden.
        LoginActivity activity = launch(true);

        assertTrue(app instanceof melreTiaApp);
        TextView hubMac = activity.findViewById(R.id.hubMacAddress);
        assertEquals(View.VISIBLE, hubMac.getVisibility());
        assertEquals("Hub MAC : " + PHONE_MAC, hubMac.getText().toString());
        assertEquals("Production", text(activity, R.id.txtServerSelect));
        assertEquals("English", text(activity, R.id.txtChangeLanguage));
        assertEquals("Version : 1.9", text(activity, R.id.linkToVersion));
        assertEquals("Username", ((TextView) activity.findViewById(R.id.edtUserName)).getHint().toString());
    }
}
