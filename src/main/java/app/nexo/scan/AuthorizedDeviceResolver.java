/*
 * Decides whether a scanned Bluetooth device may be used and, if so, returns its serial number. It
 * requires a logged-in customer, turns the advertised name into a NexoIdentifier using the
 * customer permission validator, records the sighting and its signal strength, and then checks the
 * stored device info under the in-progress registry's lock. Each refusal is thrown as a
 * NexoErrorException carrying a NexoError type instead of returning null.
 */
package app.nexo.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.location.LocationControllerProvider;
import com.brivibex.elstat.model.device.ExpiringData;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.nexo.scanner.NexoBleDeviceParser;
import com.brivibex.elstat.nexo.scanner.NexoBleDeviceParserProvider;
import com.brivibex.elstat.sdk.api.NexoError;

import nexo.sdk.cache.InProgressRegistry;
import nexo.sdk.error.NexoErrorException;

public class AuthorizedDeviceResolver {

    private static AuthorizedDeviceResolver sInstance;

    private final Context appContext;
    private final NexoBleDeviceParser.CustomerPermissionValidator customerPermissionValidator;

    private AuthorizedDeviceResolver(Context context, NexoBleDeviceParser.CustomerPermissionValidator customerPermissionValidator) {
        this.appContext = context.getApplicationContext();
        this.customerPermissionValidator = customerPermissionValidator;
    }

    /**
     * Lazy singleton: the first call fixes the context and validator, and later calls return that
     * instance and ignore their arguments.
     */
    public static AuthorizedDeviceResolver getInstance(Context context, NexoBleDeviceParser.CustomerPermissionValidator customerPermissionValidator) {
        if (sInstance == null)
            sInstance = new AuthorizedDeviceResolver(context, customerPermissionValidator);
        return sInstance;
    }

    public String resolveSerialNumber(int rssi, BluetoothDevice bluetoothDevice) throws NexoErrorException {
        // A customer id of 0 is treated as having no authenticated customer, which is reported as
        // a credentials error before any parsing.
        if (CredentialsController.getInstance(appContext).getSync().getAuthenticatedUser().getCustomerId() == 0)
            throw new NexoErrorException(NexoError.NexoErrorType.INVALID_CREDENTIALS_ERROR);

        NexoIdentifier nexoIdentifier = NexoBleDeviceParserProvider.getInstance()
                .parseBluetoothName(appContext, null, rssi, bluetoothDevice, bluetoothDevice.getName(), customerPermissionValidator);
        // A name that yields no identifier is reported the same way as a refused device.
        if (nexoIdentifier == null)
            throw new NexoErrorException(NexoError.NexoErrorType.DEVICE_NOT_AUTHORIZED);

        // The sighting and RSSI event are recorded before the authorization checks, so devices
        // that are refused below are still recorded.
        DeviceInfoController.getInstance(appContext).getSync().notifyOfSeenDevice(nexoIdentifier, rssi, bluetoothDevice.getAddress());

        LocationControllerProvider.getInstance(appContext).requestAppendRSSIEvent(nexoIdentifier, rssi);

        NexoDeviceInfo nexoDeviceInfo = DeviceInfoController.getInstance(appContext).getSync()
                .retrieveNexoDeviceInfo(nexoIdentifier);

        // The in-progress check and the final return run while holding the registry singleton's
        // monitor. Other code that synchronizes on the same instance cannot interleave with them.
        synchronized (InProgressRegistry.getInstance()) {
            if (InProgressRegistry.getInstance().isInProgress(nexoIdentifier)) {
                throw new NexoErrorException(NexoError.NexoErrorType.DEVICE_NOT_AUTHORIZED);
            }

            // Refused when there is no stored info, when the device is uncommissioned or in any
            // state other than DISCONNECTED, or when its unauthorized-access flag is true. A
            // missing flag value falls back to false.
            if (nexoDeviceInfo == null || nexoDeviceInfo.isUncommissioned() || (nexoDeviceInfo.getDeviceState() != NexoDeviceInfo.NexoDeviceState.DISCONNECTED)
                    || (ExpiringData.getValueSafely(nexoDeviceInfo.getUnauthorizedAccess(), false) == Boolean.TRUE)) {
                throw new NexoErrorException(NexoError.NexoErrorType.DEVICE_NOT_AUTHORIZED);
            }

            return nexoIdentifier.getSerialNumber();
        }
    }

}
