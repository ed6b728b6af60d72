package app.nexo.scan;

import android.content.Context;

import app.nexo.sync.PayloadMapper;
import com.brivibex.elstat.core.JsonMapperProvider;
import com.brivibex.elstat.log.RoomLogController;
import com.brivibex.elstat.model.cloud.PayLoad;
import com.brivibex.elstat.model.cloud.SyncStats;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoDeviceInfo.NexoDeviceState;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceConnectionController;
import com.brivibex.elstat.nexo.device.DeviceDataController;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.request.BasicRequest.RequestState;
import com.brivibex.elstat.request.Requests.DataDownloadRequest;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.implementation.model.SyncData;
import com.brivibex.elstat.sync.SyncRangeMode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.squareup.otto.Subscribe;
import app.nexo.sync.MainThreadNotifier;
import nexo.sdk.cache.InProgressRegistry;
import nexo.sdk.error.NexoErrorException;

/**
 * Single use. After the first download requestId is non-zero, so calling downloadData again throws
 * OPERATION_ALREADY_IN_PROGRESS.
 */
public class DataSyncTask {
    private final Context appContext;
    private final NexoIdentifier identifier;
    private final SyncProgressListener listener;
    private PayLoad result;
    private NexoErrorException error;
    private boolean done;

    private int requestId;

    private DataSyncTask(Context context, NexoIdentifier nexoIdentifier, SyncProgressListener listener) {
        this.appContext = context.getApplicationContext();
        this.identifier = nexoIdentifier;
        this.listener = listener;
    }

    public static DataSyncTask create(Context context, NexoIdentifier identifier, SyncProgressListener listener) {
        return new DataSyncTask(context, identifier, listener);
    }

    /**
     * Blocks on this task's monitor until wakeWaiter has been called, also when it was called
     * before the wait began. An interrupt ends the wait with GENERIC_ERROR and stays set on the
     * thread.
     */
    private synchronized void awaitResult() {
        try {
            while (!done) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = new NexoErrorException(NexoError.NexoErrorType.GENERIC_ERROR);
        }
    }

    /**
     * Receives the state updates of the data download request
     *
     * @param request data download request with its current state and results
     */
    @Subscribe
    public synchronized void onDataDownload(DataDownloadRequest request) {
        // Events for other requests are ignored. Synchronized with the assignment of requestId, so
        // an event for the new request is handled only once requestId holds it.
        if (requestId == request.getRequestId()) {

            RequestState state = request.getRequestState();

            if (state == RequestState.LOADING) {
                float progress = (float) request.getValue1().getProgressNormalized();
                reportProgress(progress);

            } else if (state == RequestState.ERROR) {
                error = new NexoErrorException(PayloadMapper.toNexoError(request.getRequestError()));
                wakeWaiter();

            } else if (state == RequestState.SUCCESS) {
                // A successful request is not enough on its own; the device must still be
                // connected.
                NexoDeviceInfo deviceInfo = DeviceInfoController.getInstance(appContext).getSync().retrieveNexoDeviceInfo(identifier);

                // If the device has gone, BLUETOOTH_CONNECTION_ERROR is set and no disconnect is
                // requested.
                if (deviceInfo == null || deviceInfo.getDeviceState() == NexoDeviceState.DISCONNECTED) {
                    error = new NexoErrorException(NexoError.NexoErrorType.BLUETOOTH_CONNECTION_ERROR);
                } else {
                    reportProgress(1);
                    // Progress reaches 1 even for an uncommissioned device, but its data is
                    // discarded and DEVICE_NOT_AUTHORIZED is reported instead.
                    if (deviceInfo.isUncommissioned()) {
                        error = new NexoErrorException(NexoError.NexoErrorType.DEVICE_NOT_AUTHORIZED);
                    } else {
                        result = request.getValue2();
                    }
                    // Runs for both commissioned and uncommissioned devices once the device is
                    // known to be connected.
                    DeviceConnectionController.getInstance(appContext).requestDisconnectDevice(identifier, RoomLogController.OperationCause.LEAVING_DEVICE_SCREEN);
                }
                wakeWaiter();
            }
        }
    }

    /**
     * A serialization failure becomes GENERIC_ERROR, which downloadData throws.
     */
    private static String toJson(SyncData data) throws NexoErrorException {
        try {
            return JsonMapperProvider.getJsonMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new NexoErrorException(NexoError.NexoErrorType.GENERIC_ERROR);
        }
    }

    /**
     * Perform the single download action from the provided device and wait for the response
     * with data or error of the Synchronization process
     *
     * @param retries of connection attempts
     */
    public String downloadData(int retries) throws NexoErrorException {
        MainThreadNotifier.getInstance().startScanning(appContext, 10);

        // The whole download runs while holding the registry lock
        synchronized (InProgressRegistry.getInstance()) {
            // The registry lock is held throughout, so downloads for every identifier run one at a
            // time. Other callers block here and do not fail. wait() in awaitResult releases only
            // this task's monitor, not the registry lock.
            if ((requestId != 0) || InProgressRegistry.getInstance().isInProgress(identifier)) {
                throw new NexoErrorException(NexoError.NexoErrorType.OPERATION_ALREADY_IN_PROGRESS);
            }
            InProgressRegistry.getInstance().markInProgress(identifier);

            try {

                // A download starts only from an unknown or disconnected state. An already
                // connected device is rejected.
                NexoDeviceState state = DeviceInfoController.getInstance(appContext).getSync().getDeviceState(identifier);

                if (state == null || state == NexoDeviceState.DISCONNECTED) {
                    reportProgress(0);

                    DeviceConnector.create(appContext, identifier).connectWithRetries(retries);

                    // The task subscribes only for the duration of the request and unsubscribes
                    // once the wait ends.
                    MainThreadNotifier.getInstance().register(this);

                    synchronized (this) {
                        requestId = DeviceDataController.getInstance(appContext).requestDataDownload(identifier, SyncStats.SyncType.FOREGROUND, SyncRangeMode.REGULAR, false);
                    }

                    awaitResult();

                    MainThreadNotifier.getInstance().unregister(this);

                } else {
                    throw new NexoErrorException(NexoError.NexoErrorType.BLUETOOTH_CONNECTION_ERROR);
                }

            } finally {
                //Must be cleared in any case
                InProgressRegistry.getInstance().clearInProgress(identifier);
            }

            // An error set by the event handler takes precedence, and any result is ignored.
            if (error != null) {
                throw error;
            }

            return DataSyncTask.toJson(PayloadMapper.createSyncData(appContext, identifier, result));
        }
    }

    /**
     * notify requires holding this task's monitor, hence synchronized. It marks the result as
     * set and wakes the thread in awaitResult.
     */
    private synchronized void wakeWaiter() {
        done = true;
        notify();
    }

    private void reportProgress(float v) {
        // A null listener simply disables progress reporting.
        if (listener != null) {
            listener.onProgress(identifier.getSerialNumber(), v);
        }
    }

    public interface SyncProgressListener {
        void onProgress(String sn, float val);
    }
}
