package com.brivibex.elstat.ownership;

import android.content.Context;

import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.model.cloud.CloudUser;
import com.brivibex.elstat.nexo.scanner.NexoBleDeviceParser;

/**
 * Permits the controllers of the customer the SDK is signed in for, and no others.
 */
public class DefaultCustomerPermissionValidator implements NexoBleDeviceParser.CustomerPermissionValidator {
    private final Context appContext;

    private DefaultCustomerPermissionValidator(Context context) {
        appContext = context.getApplicationContext();
    }

    public static DefaultCustomerPermissionValidator createInstance(Context context) {
        return new DefaultCustomerPermissionValidator(context);
    }

    /** True if customerCode is the signed-in user's customer id. */
    @Override
    public boolean isCustomerPermitted(int customerCode) {
        CloudUser user = CredentialsController.getInstance(appContext).getSync().getAuthenticatedUser();
        return user != null && user.getCustomerId() != 0 && user.getCustomerId() == customerCode;
    }
}
