package com.insigmainc.permissionutil;

import com.insigmainc.permissionutil.model.PermissionModel;

import java.util.Map;

/**
 * Stand-in for the permission library's callback (com.insigmainc.permissionutil, not served by
 * any registry), implemented by the screen that asks for permissions.
 */
public interface CPCallback {

    /**
     * The runtime permissions to ask for, keyed by their Manifest.permission name.
     */
    Map<String, PermissionModel> getPermissionModelList();

    /**
     * Every permission in the list is granted.
     */
    void isGranted();

    /**
     * The user refused at least one permission; the app cannot go on.
     */
    void onStopApp();
}
