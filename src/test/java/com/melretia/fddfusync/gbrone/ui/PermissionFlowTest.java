/*
 * Launches the login activity with launch(false) so that its runtime permission request stays
 * pending, then answers the request by calling onRequestPermissionsResult directly. When every
 * permission is granted, the login button appears and the activity keeps running. When the first
 * permission is denied, the activity finishes and the login button stays gone.
 */
package com.melretia.fddfusync.gbrone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import com.melretia.fddfusync.gbrone.AppScenario;
import com.melretia.fddfusync.gbrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The runtime permission request; granting shows the login button, refusing closes the app. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest extends AppScenario {

    @Test
    public void grantingShowsLoginButton() {
        LoginActivity activity = launch(false);
        View loginButton = activity.findViewById(R.id.loginBtn);
        assertEquals(View.GONE, loginButton.getVisibility());

        // Robolectric records the request instead of showing a system dialog, so its request code
        // and permission list are reused to build the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        // The grant is applied to the application's shadow first, so that the application's own
        // permission state matches the results that are reported.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array holds only zeros, and zero is PERMISSION_GRANTED, so every permission is
        // reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusingClosesTheApp() {
        LoginActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] answers = new int[request.requestedPermissions.length];
        // Only the first permission is denied, and the rest stay granted; that single denial is
        // enough to finish the activity.
        answers[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.loginBtn).getVisibility());
    }
}
