/*
 * Moves SDK listener callbacks onto the Android main thread by posting each one to a Handler bound
 * to the main Looper. Each notify method returns at once, and the listener runs later in the order
 * the posts were made. register and unregister route RequestManager calls through the same queue.
 * startScanning either starts the background service or runs continuous discovery directly with a
 * timed stop, chosen by a configuration flag.
 */
package app.nexo.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivibex.elstat.nexo.device.NexoDeviceBackgroundService;
import com.brivibex.elstat.request.RequestManager;
import com.brivibex.elstat.sdk.api.NexoAuthorizationListener;
import com.brivibex.elstat.sdk.api.NexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.api.NexoErrorListener;
import com.brivibex.elstat.sdk.api.NexoSyncListener;
import com.brivibex.elstat.sdk.api.NexoVerificationListener;
import com.brivibex.elstat.sdk.api.UpdateNexoCoolerMetadataListener;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;
import com.brivibex.elstat.usecase.ContinuousDeviceDiscoverUseCase;

public class MainThreadNotifier {

    private static MainThreadNotifier sInstance;

    /**
     * Created once in the constructor. All posts go through this handler, so they share one FIFO
     * queue on the main thread.
     */
    private Handler mainHandler;

    private MainThreadNotifier() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static MainThreadNotifier getInstance() {
        if (sInstance == null)
            sInstance = new MainThreadNotifier();
        return sInstance;
    }

    public void notifyError(NexoErrorListener listener, String sn, NexoError error) {
        // The lambda captures the listener and arguments at call time and runs onError later on
        // the main thread, not on the caller's thread.
        this.mainHandler.post(() -> {
            listener.onError(sn, error);
        });
    }

    public void notifyCoolerProgress(NexoSyncListener listener, String sn, float progress) {
        this.mainHandler.post(() -> {
            listener.onCoolerProgress(sn, progress);
        });
    }

    public void notifySyncSuccess(NexoSyncListener listener, String sn, String encodedData) {
        this.mainHandler.post(() -> {
            listener.onSuccess(sn, encodedData);
        });
    }

    public void notifyAuthorized(NexoVerificationListener listener, BluetoothDevice device, String sn) {
        this.mainHandler.post(() -> {
            listener.onAuthorized(device, sn);
        });
    }

    public void notifyAuthorizationSuccessful(NexoAuthorizationListener listener) {
        // The method reference binds the listener when this line runs, so the listener must be
        // non-null at this point rather than at delivery.
        this.mainHandler.post(listener::onAuthorizationSuccessful);
    }

    public void notifyUnauthorized(NexoVerificationListener listener, BluetoothDevice device) {
        this.mainHandler.post(() -> {
            listener.onUnauthorized(device);
        });
    }

    public void notifyCoolerMetadata(NexoCoolerMetadataListener listener, NexoCoolerMetadata coolerMetadata) {
        this.mainHandler.post(() -> {
            listener.onNexoCoolerMetadataReceived(coolerMetadata);
        });
    }

    public void notifyUpdateSuccessful(UpdateNexoCoolerMetadataListener listener) {
        this.mainHandler.post(listener::onUpdateSuccessful);
    }

    public void register(Object object) {
        // Posting keeps every RequestManager register and unregister on the main thread, and
        // preserves their relative order through the handler queue.
        this.mainHandler.post(() -> RequestManager.getInstance().register(object));
    }

    public void unregister(Object object) {
        this.mainHandler.post(() -> RequestManager.getInstance().unregister(object));
    }

    /**
     * The expiration time is passed through unchanged, either as the service's minutes extra or as
     * the discovery use case's expiration delay.
     */
    public void startScanning(Context context, int automaticStopRequestExpirationTime) {
        if (LiteSdkConfig.BACKGROUND_SERVICE_ENABLED) {
            final Intent collectorServiceIntent = new Intent(context, NexoDeviceBackgroundService.class);
            collectorServiceIntent.putExtra(NexoDeviceBackgroundService.EXTRA_EXPIRATION_TIME_MINUTES, automaticStopRequestExpirationTime);
            // Only the service start is posted. The direct discovery branch below runs on the
            // calling thread.
            mainHandler.post(() -> context.startService(collectorServiceIntent));
        } else {
            ContinuousDeviceDiscoverUseCase.getInstance(context).start();
            // Starts discovery now and schedules its stop after the given time. The stop method
            // reference is bound to the singleton returned by getInstance.
            ContinuousDeviceDiscoverUseCase.getInstance(context).scheduleExpirationAction(automaticStopRequestExpirationTime,
                    ContinuousDeviceDiscoverUseCase.getInstance(context)::stop);
        }
    }

}
