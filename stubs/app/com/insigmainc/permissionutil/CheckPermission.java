package com.insigmainc.permissionutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bugfender.sdk.MyBugfender;
import com.insigmainc.permissionutil.model.PermissionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the permission library's request flow (com.insigmainc.permissionutil, not served
 * by any registry). It asks the system for the permissions the callback names that are not yet
 * granted, and reports the user's answer: {@link CPCallback#isGranted()} when all are granted,
 * {@link CPCallback#onStopApp()} when any is refused.
 */
public class CheckPermission {

    private static final String TAG = "CheckPermission";
    /** Request code of the system permission dialog. */
    private static final int PERMISSION_REQUEST_CODE = 5001;

    private Activity activity;
    private CPCallback callback;

    /**
     * @param activity the screen that asks and receives the answers
     * @param options  not used by this stand-in (the app passes null)
     * @param callback gets the outcome
     */
    public CheckPermission(Activity activity, Object options, CPCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Checks the callback's permissions; reports at once when all are granted, otherwise asks
     * the user for the missing ones.
     *
     * @return true when all were already granted
     */
    public boolean IsPermissionsGranted() {
        if (activity == null || callback == null) {
            return false;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : callback.getPermissionModelList().keySet()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.isGranted();
            return true;
        }
        MyBugfender.Log.d(TAG, "requesting " + missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    /**
     * Takes the user's answers to the request made by {@link #IsPermissionsGranted()}.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || callback == null) {
            return;
        }
        Map<String, PermissionModel> asked = callback.getPermissionModelList();
        boolean allGranted = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                PermissionModel model = asked.get(permissions[i]);
                MyBugfender.Log.d(TAG, "refused " + permissions[i] + (model == null ? "" : " (" + model.getLabel() + ")"));
                allGranted = false;
            }
        }
        if (allGranted) {
            callback.isGranted();
        } else {
            callback.onStopApp();
        }
    }

    /**
     * The real library returns here from the app's settings screen; this stand-in opens none, so
     * there is nothing to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The screen is gone: answers that still arrive are dropped.
     */
    public void onDestroy() {
        activity = null;
        callback = null;
    }
}
