package app.nexo.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brivibex.elstat.sdk.api.NexoError;
import nexo.sdk.error.NexoErrorException;

public class PermissionChecker {
    private static PermissionChecker instance;

    private Context context;

    private PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PermissionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionChecker(context);
        }

        return instance;
    }

    /**
     * Check if the app has all the permissions required for its functioning
     *
     * @throws NexoErrorException if at least one of the required permissions is missing, error
     *                            of Security type
     */
    public void checkPermissions() throws NexoErrorException{
        // Below API 23, permissions are granted at install time, so nothing is checked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All eight must be granted. A single denied permission fails the whole check with
            // SECURITY_ERROR. A permission left out of the manifest also counts as denied.
            if (!hasPermissions(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                    Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK)) {

                {
                    throw new NexoErrorException(NexoError.NexoErrorType.SECURITY_ERROR);
                }
            }
        }
    }

    /**
     * Check if all the provided permissions are present (granted permissions)
     *
     * @param context     context that provides the environment
     * @param permissions list of needed permissions
     */
    private boolean hasPermissions(Context context, String... permissions) {
        // On API levels below 23 this returns true without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // Stops at the first denied permission; the remaining ones are not checked.
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }
}
