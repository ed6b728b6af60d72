package com.brivibex.elstat.nexo.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivibex.elstat.model.cloud.PayLoad;
import com.brivibex.elstat.model.cloud.PayLoadEntry;
import com.brivibex.elstat.model.cloud.SyncStats;
import com.brivibex.elstat.model.device.NexoDevicePeriod;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.procedure.ControllerTimeData2Minutes;
import com.brivibex.elstat.nexo.procedure.ControllerTimeData2MinutesPriority;
import com.brivibex.elstat.nexo.procedure.NexoControllerConfiguration;
import com.brivibex.elstat.nexo.procedure.ProceduresManager;
import com.brivibex.elstat.request.BasicRequest.RequestState;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.request.RequestManager;
import com.brivibex.elstat.request.RequestProgress;
import com.brivibex.elstat.request.Requests.DataDownloadRequest;
import com.brivibex.elstat.sync.SyncRangeMode;
import com.brivibex.elstat.utils.EncodingUtils;
import com.bugfender.sdk.MyBugfender;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a connected controller's data into a PayLoad: its configuration (procedure 5), every
 * page of 2-minute priority records (52) and 2-minute records (53), and its matrix (25). Each
 * download posts DataDownloadRequest events on the RequestManager bus, on the main thread:
 * LOADING with its progress, then SUCCESS with the PayLoad or ERROR.
 */
public class DeviceDataController {
    private static final String TAG = "DeviceDataController";
    /** Download steps, for progress: configuration, priority pages, 2-minute pages, matrix. */
    private static final int STEPS = 4;
    /** Most pages read of one kind of record. */
    private static final int MAX_PAGES = 64;

    private static DeviceDataController instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "nexo-data-download");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger lastRequestId = new AtomicInteger();
    private volatile boolean eventsProcessingDisabled;
    private volatile boolean nexoCloudUploadDisabled;

    private DeviceDataController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized DeviceDataController getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDataController(context);
        }
        return instance;
    }

    /**
     * Notes whether downloaded data is to be turned into events. This controller turns none into
     * events, so the switch only shows in the log.
     */
    public void setEventsProcessingDisabled(boolean disabled) {
        eventsProcessingDisabled = disabled;
    }

    /**
     * Notes whether downloaded data is to be uploaded to the Nexo cloud. This controller uploads
     * none (the data only goes to the bus), so the switch only shows in the log.
     */
    public void setNexoCloudUploadDisabled(boolean disabled) {
        nexoCloudUploadDisabled = disabled;
    }

    /**
     * Starts downloading the controller's data and returns the request id its events carry (never
     * 0). The controller must be connected, or NexoBleManager must connect by itself. With
     * disconnectWhenDone the link is dropped after the download.
     */
    public int requestDataDownload(NexoIdentifier identifier, SyncStats.SyncType syncType, SyncRangeMode rangeMode, boolean disconnectWhenDone) {
        int requestId = lastRequestId.incrementAndGet();
        MyBugfender.Log.i(TAG, "download " + requestId + " from " + identifier + " (" + syncType + ", " + rangeMode
                + ", events " + (eventsProcessingDisabled ? "off" : "on") + ", cloud upload " + (nexoCloudUploadDisabled ? "off" : "on") + ")");
        executor.execute(() -> download(requestId, identifier, disconnectWhenDone));
        return requestId;
    }

    private void download(int requestId, NexoIdentifier identifier, boolean disconnectWhenDone) {
        ProceduresManager procedures = ProceduresManager.getInstance(appContext);
        try {
            post(new DataDownloadRequest(requestId, RequestState.LOADING, new RequestProgress(0, STEPS), null, null));
            NexoControllerConfiguration configuration = procedures.getConfiguration(identifier);
            DeviceInfoController.getInstance(appContext).getSync()
                    .notifyOfConfiguration(identifier, configuration.getFirmwareVersion(), configuration.getAssetId());
            post(new DataDownloadRequest(requestId, RequestState.LOADING, new RequestProgress(1, STEPS), null, null));

            PayLoad payLoad = new PayLoad();
            for (int page = 0; page < MAX_PAGES; page++) {
                ControllerTimeData2MinutesPriority records = procedures.get2MinutesPriorityData(identifier, page, null);
                if (records.getApplianceTemperature().isEmpty()) {
                    break;
                }
                payLoad.getAppTemp().add(entry(records.getDevicePeriod(), shorts(records.getApplianceTemperature())));
            }
            post(new DataDownloadRequest(requestId, RequestState.LOADING, new RequestProgress(2, STEPS), null, null));

            // Motion counts go in one chunk, dated from the first page.
            List<Integer> motionCounts = new ArrayList<>();
            NexoDevicePeriod firstPeriod = null;
            for (int page = 0; page < MAX_PAGES; page++) {
                ControllerTimeData2Minutes records = procedures.get2MinutesData(identifier, page, null);
                if (records.getEvapTemperature().isEmpty()) {
                    break;
                }
                NexoDevicePeriod period = records.getDevicePeriod();
                firstPeriod = firstPeriod == null ? period : firstPeriod;
                payLoad.getHTMaxTemp().add(entry(period, halfDegrees(records.getHeaterTemperature(), 0)));
                payLoad.getEvap().add(entry(period, halfDegrees(records.getEvapTemperature(), -30)));
                payLoad.getDoorCount().add(entry(period, bytes(records.getDoorCounts())));
                motionCounts.addAll(records.getMotionCounts());
            }
            if (!motionCounts.isEmpty()) {
                payLoad.getMotionCount().add(entry(firstPeriod, shorts(motionCounts)));
            }
            post(new DataDownloadRequest(requestId, RequestState.LOADING, new RequestProgress(3, STEPS), null, null));

            byte[] matrix = procedures.getMatrix(identifier, null);
            if (matrix.length > 0) {
                payLoad.getMatrix().add(entry(configuration.getPeriod(), matrix));
            }
            post(new DataDownloadRequest(requestId, RequestState.SUCCESS, new RequestProgress(STEPS, STEPS), payLoad, null));
        } catch (NexoBleError e) {
            MyBugfender.Log.e(TAG, "download " + requestId + " from " + identifier + " failed", e);
            post(new DataDownloadRequest(requestId, RequestState.ERROR, null, null, toRequestError(e)));
        } finally {
            if (disconnectWhenDone) {
                NexoBleManager.getInstance(appContext).disconnect(identifier);
            }
        }
    }

    private void post(DataDownloadRequest event) {
        mainHandler.post(() -> RequestManager.getInstance().post(event));
    }

    private static RequestError toRequestError(NexoBleError e) {
        RequestError.ErrorType type;
        switch (e.getErrorType()) {
            case NOT_FOUND:
                type = RequestError.ErrorType.BLE_NOT_FOUND;
                break;
            case DISCONNECTED:
                type = RequestError.ErrorType.BLE_DISCONNECTED;
                break;
            case INVALID_DATA_FORMAT:
                type = RequestError.ErrorType.BLE_INVALID_DATA_FORMAT;
                break;
            case TIMEOUT:
                type = RequestError.ErrorType.BLE_TIMEOUT;
                break;
            case UNAUTHORIZED_ACCESS:
                type = RequestError.ErrorType.BLE_UNAUTHORIZED_ACCECSS;
                break;
            default:
                type = RequestError.ErrorType.BLE_PROCEDURE_ERROR;
        }
        return new RequestError(type, e.getMessage());
    }

    /**
     * A payload chunk whose data began period.minutes before period was read (now if unknown),
     * with the phone's UTC offset at that time.
     */
    private static PayLoadEntry entry(NexoDevicePeriod period, byte[] data) {
        Date readAt = period == null ? new Date() : period.getReadAt();
        long start = readAt.getTime() - (period == null ? 0 : period.getMinutes() * 60_000L);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        int utcOffsetMinutes = TimeZone.getDefault().getOffset(start) / 60_000;
        return new PayLoadEntry(iso.format(new Date(start)), utcOffsetMinutes, EncodingUtils.byteArrayToHexString(data));
    }

    /** Little-endian 16-bit values. */
    private static byte[] shorts(List<Integer> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    /**
     * Controller temperatures (raw r is r / 10 - 30 °C) as bytes counting 0.5 °C steps from
     * fromCelsius.
     */
    private static byte[] halfDegrees(List<Integer> raw, int fromCelsius) {
        byte[] out = new byte[raw.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Math.round((raw.get(i) - 300 - 10 * fromCelsius) / 5f);
        }
        return out;
    }

    private static byte[] bytes(List<Integer> values) {
        byte[] out = new byte[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (int) values.get(i);
        }
        return out;
    }
}
