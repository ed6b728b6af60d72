package nexo.sdk;

import app.nexo.scan.AuthorizedDeviceResolver;
import app.nexo.scan.CoolerMetadataLoader;
import app.nexo.scan.CoolerMetadataUpdater;
import app.nexo.scan.CredentialsAuthenticator;
import app.nexo.scan.DataSyncTask;
import app.nexo.scan.PermissionChecker;
import app.nexo.sync.MainThreadNotifier;
import app.nexo.sync.PayloadMapper;
import nexo.sdk.error.NexoErrorException;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.brivibex.elstat.cloud.CloudController;
import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.cloud.NexoDeviceType;
import com.brivibex.elstat.location.LocationControllerProvider;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.device.DeviceConnectionController;
import com.brivibex.elstat.nexo.device.DeviceDataController;
import com.brivibex.elstat.nexo.scanner.NexoBleDeviceParser;
import com.brivibex.elstat.nexo.scanner.NexoBleDeviceScanner;
import com.brivibex.elstat.ownership.DefaultCustomerPermissionValidator;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.api.GetNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.NexoAuthorizationListener;
import com.brivibex.elstat.sdk.api.NexoAuthorizationResult;
import com.brivibex.elstat.sdk.api.NexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.api.NexoError.NexoErrorType;
import com.brivibex.elstat.sdk.api.NexoSyncListener;
import com.brivibex.elstat.sdk.api.NexoVerificationListener;
import com.brivibex.elstat.sdk.api.NexoVerificationResult;
import com.brivibex.elstat.sdk.api.NexoVerificationResult.NexoVerificationStatus;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataResult;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;
import com.brivibex.elstat.utils.EnvironmentUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simplified SDK for authorizing with the Nexo Cloud, verifying Nexo coolers,
 * downloading their data and reading or updating cooler metadata.
 */
public class NexoLiteSdk {
    /**
     * Set by initSdk. Every public method calls initSdk first, so verifications never see it
     * before it is created.
     */
    private NexoBleDeviceParser.CustomerPermissionValidator permissionValidator;
    // Runs the asynchronous operations. Its threads end after a minute without work, so an
    // instance that is no longer used leaves none behind.
    private ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Makes initSdk run once per instance. Later calls with a different Context do not repeat the
     * setup.
     */
    private boolean initialized = false;

    public NexoLiteSdk() {
        ((ThreadPoolExecutor) executor).setKeepAliveTime(60, TimeUnit.SECONDS);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    /**
     * Prepare SDK for work
     */
    private void initSdk(Context context) {
        // The flag is only set after every step has run. If a step throws, the next call repeats
        // the whole setup.
        if (!initialized) {
            // CredentialsAuthenticator authenticates through full credentials generation, so that
            // mode is switched on here first.
            CredentialsController.getInstance(context).setFullCredentialsGenerationAllowed(true);
            // Only controllers are recognized in scans, not beacons.
            NexoBleDeviceScanner.getInstance(context).setRecognizeBeaconAsController(false);

            //setup general parameters for connection
            NexoBleManager.getInstance(context).setConnectingBluetoothAutomatically(true);
            // The device background service stays off unless LiteSdkConfig enables it.
            NexoBleManager.getInstance(context).setPreventDeviceBackgroundService(!LiteSdkConfig.BACKGROUND_SERVICE_ENABLED);
            EnvironmentUtils.registerReceivers(context);

            // Identifies this client to the cloud as the lite SDK.
            CloudController.getInstance(context).setNexoDeviceType(NexoDeviceType.SDK_LITE);
            // This is a static switch, so it disables location for the whole process, not just
            // this instance.
            LocationControllerProvider.setDisabled(true);

            // Processing and cloud upload are both off. Downloaded data reaches only the caller,
            // as JSON through the sync listener.
            DeviceDataController.getInstance(context).setEventsProcessingDisabled(true);
            DeviceDataController.getInstance(context).setNexoCloudUploadDisabled(true);

            // A single validator is shared by every verification made through this instance.
            permissionValidator = DefaultCustomerPermissionValidator.createInstance(context);

            //Optionally set up AutoCommissioning by name
            //Set value only if there is a Prefix provided
            if (!TextUtils.isEmpty(LiteSdkConfig.AUTO_COMMISSIONING_PREFIX)) {
                // The prefix is applied only when it is non-empty. A null or empty prefix leaves
                // the controller's own setting as it is.
                DeviceConnectionController.getInstance(context).setAutoCommissioningPrefix(LiteSdkConfig.AUTO_COMMISSIONING_PREFIX);
            }
            // Marking the setup done last keeps a failed setup from counting as finished.
            initialized = true;
        }
    }

    /**
     * Synchronously authorize with a Nexo Cloud and check the required permissions.
     *
     * @return object containing information of the status of the method call result
     */
    public NexoAuthorizationResult authorize(Context context) {
        // Authentication runs before the permission check. A missing permission still fails the
        // call even after authentication has succeeded.
        initSdk(context);

        try {
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            //check for any permissions that can be required
            PermissionChecker.getInstance(context).checkPermissions();

            return new NexoAuthorizationResult(true, null);
        } catch (RequestError requestError) {
            // Only the error type of the request failure is kept in the result.
            return new NexoAuthorizationResult(false, PayloadMapper.toNexoError(requestError));
        } catch (NexoErrorException e) {
            return new NexoAuthorizationResult(false, e.toNexoError());
        }    }
    /**
     * Asynchronously authorize with a Nexo Cloud and check the required permissions,
     * the result is delivered to the callback.
     */
    public void authorizeAsync(Context context, final NexoAuthorizationListener callback) {
        initSdk(context);

        // initSdk runs on the calling thread before queuing, so the background task never runs
        // before setup. At most four tasks run at once and the rest wait in the queue.
        executor.execute(() -> authorizeInBackground(context, callback));
    }

    /**
     * Verifies whether the scanned device is authorized and resolves its serial number
     *
     * @param deviceScanResult device delivered from Bluetooth scan
     * @return an object containing information on verification status, SN or error in case when some error occurred
     */
    public NexoVerificationResult verifyDevice(Context context, BluetoothDevice deviceScanResult, final int bleRssi) {
        initSdk(context);

        try {
            String verifiedSn = AuthorizedDeviceResolver.getInstance(context, permissionValidator).resolveSerialNumber(bleRssi, deviceScanResult);
            return new NexoVerificationResult(NexoVerificationStatus.AUTHORIZED, verifiedSn, null);

        } catch (NexoErrorException e) {
            NexoError error = e.toNexoError();
            // An unauthorized device is a normal outcome: NOT_AUTHORIZED with no error. Any other
            // error type gives ERROR_DURING_VERIFICATION carrying that error.
            if (error.getErrorType() == NexoErrorType.DEVICE_NOT_AUTHORIZED) {
                return new NexoVerificationResult(NexoVerificationStatus.NOT_AUTHORIZED, null, null);
            }
            return new NexoVerificationResult(NexoVerificationStatus.ERROR_DURING_VERIFICATION, null, error);
        }
    }

    /**
     * Asynchronously returns with the callback the verification status for the scanned device.
     *
     * @param deviceScanResult device delivered from Bluetooth scan
     * @param listener         listener for result
     */
    public void verifyDeviceAsync(Context context, BluetoothDevice deviceScanResult, final int bleRssi, NexoVerificationListener listener) {
        initSdk(context);

        // The background method takes bleRssi before the device, the reverse of this method's
        // order.
        executor.execute(() -> verifyDeviceInBackground(context, bleRssi, deviceScanResult, listener));
    }



    /**
     * Synchronously retrieve the cooler metadata for the provided store
     *
     * @param storeId store ID
     */
    public GetNexoCoolerMetadataResult getMetadata(Context context, String storeId) {
        initSdk(context);

        try {
            // Must come first, because the loader reads the bearer token of the authenticated
            // user.
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            NexoCoolerMetadata metadata = CoolerMetadataLoader.getInstance(context).fetchMetadata(storeId);
            // Null means no entry matched storeId. It is reported as NOT_FOUND_ERROR rather than
            // as a request error.
            if (metadata != null) {
                return new GetNexoCoolerMetadataResult(metadata, null);
            } else {
                return new GetNexoCoolerMetadataResult(null, new NexoError(NexoErrorType.NOT_FOUND_ERROR));
            }
        } catch (RequestError requestError) {
            return new GetNexoCoolerMetadataResult(null, PayloadMapper.toNexoError(requestError));
        }
    }

    /**
     * Asynchronously returns the cooler metadata for the provided store in the callback
     *
     * @param storeId store ID
     */
    public void getMetadataAsync(Context context, String storeId, final NexoCoolerMetadataListener listener) {
        initSdk(context);

        executor.execute(() -> fetchMetadataInBackground(context, storeId, listener));
    }

    /**
     * Synchronously update the cooler metadata in the Nexo Cloud
     *
     * @param metadata metadata to send
     * @return if the update was successful
     */
    public UpdateNexoCoolerMetadataResult updateMetadata(Context context, NexoCoolerMetadata metadata) {
        initSdk(context);

        try {
            // Must come first, because the updater reads the bearer token of the authenticated
            // user.
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            CoolerMetadataUpdater.getInstance(context).updateMetadata(metadata);
            return new UpdateNexoCoolerMetadataResult(true, null);
        } catch (RequestError requestError) {
            return new UpdateNexoCoolerMetadataResult(false, PayloadMapper.toNexoError(requestError));
        }
    }

    /**
     * Asynchronously update the cooler metadata and return the result in the callback.
     *
     * @param metadata metadata to send
     * @param listener returns Status of the call to API
     */
    public void updateMetadataAsync(Context context, NexoCoolerMetadata metadata, final UpdateNexoCoolerMetadataListener listener) {
        initSdk(context);

        executor.execute(() -> updateMetadataInBackground(context, metadata, listener));
    }

    /**
     * Asynchronously download data from the controller, the data is returned as JSON in the listener
     *
     * @param retryConnectTimes number of attempts to connect to the controller
     * @param listener          callback listener for progress and result of the download
     */
    public void syncDeviceAsync(Context context, String controllerNexoId, final int retryConnectTimes, final NexoSyncListener listener) {
        initSdk(context);

        // controllerNexoId is used in the background as the controller's NexoIdentifier, not as a store
        // lookup.
        executor.execute(() -> syncDeviceInBackground(context, controllerNexoId, listener, retryConnectTimes));
    }

    /**
     * Perform authorization of the user and permissions check in background
     */
    private static void authorizeInBackground(Context context, NexoAuthorizationListener callback) {
        // Every outcome goes through MainThreadNotifier. Errors carry a null serial number because
        // no device is involved.
        try {
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            PermissionChecker.getInstance(context).checkPermissions();

            MainThreadNotifier.getInstance().notifyAuthorizationSuccessful(callback);

        } catch (RequestError requestError) {
            MainThreadNotifier.getInstance().notifyError(callback, null, PayloadMapper.toNexoError(requestError));
        } catch (NexoErrorException e) {
            MainThreadNotifier.getInstance().notifyError(callback, null, e.toNexoError());
        }
    }

    /**
     * Verify the scanned device in background
     */
    private void verifyDeviceInBackground(Context context, int bleRssi, BluetoothDevice deviceScanResult, NexoVerificationListener listener) {
        // Not static, unlike the other background methods, because it needs the instance's
        // permissionValidator.
        try {
            String verifiedSn = AuthorizedDeviceResolver.getInstance(context, permissionValidator).resolveSerialNumber(bleRssi, deviceScanResult);
            MainThreadNotifier.getInstance().notifyAuthorized(listener, deviceScanResult, verifiedSn);

        } catch (NexoErrorException e) {
            NexoError error = e.toNexoError();
            // Same split as verifyDevice: an unauthorized device goes to notifyUnauthorized, and
            // every other error goes to notifyError.
            if (error.getErrorType() == NexoErrorType.DEVICE_NOT_AUTHORIZED) {
                MainThreadNotifier.getInstance().notifyUnauthorized(listener, deviceScanResult);
            } else {
                MainThreadNotifier.getInstance().notifyError(listener, null, error);
            }        }
    }

    /**
     * perform loading of the metadata in background
     */
    private static void fetchMetadataInBackground(Context context, String storeId, NexoCoolerMetadataListener listener) {
        try {
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            NexoCoolerMetadata metadata = CoolerMetadataLoader.getInstance(context).fetchMetadata(storeId);

            if (metadata != null) {
                MainThreadNotifier.getInstance().notifyCoolerMetadata(listener, metadata);
            } else {
                MainThreadNotifier.getInstance().notifyError(listener, null, new NexoError(NexoErrorType.NOT_FOUND_ERROR));
            }
        } catch (RequestError requestError) {
            MainThreadNotifier.getInstance().notifyError(listener, null, PayloadMapper.toNexoError(requestError));
        }
    }

    /**
     * Perform metadata update in background
     */
    private static void updateMetadataInBackground(Context context, NexoCoolerMetadata metadata, UpdateNexoCoolerMetadataListener listener) {
        try {
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            CoolerMetadataUpdater.getInstance(context).updateMetadata(metadata);

            MainThreadNotifier.getInstance().notifyUpdateSuccessful(listener);

        } catch (RequestError requestError) {
            MainThreadNotifier.getInstance().notifyError(listener, null, PayloadMapper.toNexoError(requestError));
        }
    }

    /**
     * perform data download in background
     */
    private static void syncDeviceInBackground(Context context, String controllerNexoId, NexoSyncListener listener, int retryConnectTimes) {
        try {
            CredentialsAuthenticator.getInstance(context).ensureAuthenticated();

            //check for any permissions that can be required
            PermissionChecker.getInstance(context).checkPermissions();

            // The string passed as controllerNexoId becomes the identifier of the controller to connect
            // to.
            NexoIdentifier controllerIdentifier = new NexoIdentifier(controllerNexoId);
            // The task reports progress from its own thread. This lambda forwards each update
            // through MainThreadNotifier.
            String data = DataSyncTask.create(context, controllerIdentifier, (sn, progress) -> reportSyncProgress(listener, sn, progress)).downloadData(retryConnectTimes);

            MainThreadNotifier.getInstance().notifySyncSuccess(listener, controllerNexoId, data);

        } catch (RequestError requestError) {
            MainThreadNotifier.getInstance().notifyError(listener, controllerNexoId, PayloadMapper.toNexoError(requestError));
            //API-based error
        } catch (NexoErrorException e) {
            // Covers a download already running, a failed connection, an unauthorized device,
            // download errors and a payload that cannot be serialized.
            MainThreadNotifier.getInstance().notifyError(listener, controllerNexoId, e.toNexoError());
        }
    }

    /**
     * Simply report current progress
     */
    private static void reportSyncProgress(final NexoSyncListener listener, final String sn, float val) {
        MainThreadNotifier.getInstance().notifyCoolerProgress(listener, sn, val);
    }

    public void setAutoConnect(Context context, boolean shouldAutoConnect) {
        // initSdk runs first so that its own auto-connect setting cannot override this value
        // afterwards.
        initSdk(context);

        NexoBleManager.getInstance(context).setConnectingBluetoothAutomatically(shouldAutoConnect);
    }

}
