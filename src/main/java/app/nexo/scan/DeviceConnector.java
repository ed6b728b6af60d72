package app.nexo.scan;

import android.content.Context;

import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceConnectionController;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.api.NexoError;
import nexo.sdk.error.NexoErrorException;

public class DeviceConnector {
    private final Context context;
    private final NexoIdentifier deviceIdentifier;

    private DeviceConnector(Context context, NexoIdentifier identifier) {
        this.context = context.getApplicationContext();
        this.deviceIdentifier = identifier;
    }

    public static DeviceConnector create(Context context, NexoIdentifier identifier) {
        return new DeviceConnector(context, identifier);
    }

    /**
     * Try to connect to device, yet no throwing an error until all attempts have failed
     *
     * @param retryConnectTimes number of attempts to connect
     * @throws NexoErrorException if unable to connect to device after the number of tries
     */
    public void connectWithRetries(int retryConnectTimes) throws NexoErrorException {
        // retryConnectTimes is the total number of attempts, not retries after the first. For
        // example, 3 means at most three connects.
        int tries = 0;

        // For zero or a negative value the loop never runs. The method then returns without
        // connecting and without an error.
        while (tries < retryConnectTimes) {
            try {
                DeviceConnectionController.getInstance(context).getSync().connectDevice(deviceIdentifier, null, null, false, false);
                // The first successful connect ends the method.
                return;
            } catch (NexoBleError | RequestError e) {
                // Failures are swallowed until the last attempt. That attempt throws
                // BLUETOOTH_CONNECTION_ERROR and the original cause is dropped.
                tries++;
                if (tries >= retryConnectTimes) {
                    throw new NexoErrorException(NexoError.NexoErrorType.BLUETOOTH_CONNECTION_ERROR);
                }
            }
        }
    }
}
