package com.insigmainc.permissionutil.model;

/**
 * Stand-in for the permission library's model (com.insigmainc.permissionutil, not served by any
 * registry): one runtime permission as the app describes it to the user.
 */
public class PermissionModel {

    private final String label;

    /**
     * @param label      what the user is told the permission is for
     * @param visibility the checkbox's visibility in the library's explanation screen, which this
     *                   stand-in does not show
     */
    public PermissionModel(String label, int visibility) {
        this.label = label;
    }

    /**
     * The label shown to the user; empty when the permission is asked under another's label.
     */
    public String getLabel() {
        return label;
    }
}
