/*
 * Uploads records buffered in local SQLite tables to a data server and looks up devices by static
 * MAC. Each operation takes one of four class-wide semaphores that have a single permit. An upload
 * sends one stored record per HTTP request. When the server accepts it, the record is deleted and
 * the success handler calls the same method again, until the table is empty, so one public call
 * drives a whole chain of requests. Device readings are sent before images, and each upload
 * outcome is written to a log table that a separate call later sends as JSON. Outcomes are
 * reported through CallbackUtils helpers, which are handed the semaphore for that operation.
 */
package com.melretia.fddfusync.gbrone.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.sdk.callback.WSBinaryProgressCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringProgressCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSUploadCallback;
import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;
import com.melretia.fddfusync.gbrone.sdk.utils.CallbackUtils;
import com.melretia.fddfusync.gbrone.sdk.webservice.WSDataUploadDownloadLogStatus;
import com.melretia.fddfusync.gbrone.utils.AppInfoUtils;
import com.melretia.fddfusync.gbrone.utils.Common;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.connectivity.HttpModelDeviceDataBinaryUploadTask;
import com.zendeto.androidlelibrary.connectivity.HttpModelDeviceDataUploadTask;
import com.zendeto.androidlelibrary.connectivity.HttpTaskAsync;
import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.reader.BinaryReader;
import com.zendeto.androidlelibrary.sqlite.SQLiteHelper;
import com.zendeto.androidlelibrary.sqlite.SqLiteDataUploadDownloadLog;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceCommand;
import com.zendeto.androidlelibrary.sqlite.SqLiteDeviceData;
import com.zendeto.androidlelibrary.sqlite.SqLiteLocalImageModel;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anonymous HTTP handlers created below read instance fields after the request returns, so
 * those fields must keep pointing at the record that was sent until its handler runs.
 */
public final class SmartServerAPI {

    private static final String TAG = SmartServerAPI.class.getName();
    //BD & Username
    public static final String BASE_URL_VISION = "https://alternate.example/";
    /**
     * Each server stage pairs one token with one base URL. setServers copies one pair into
     * BD_TOKEN and BASE_URL, and every request below uses that pair.
     */
    public static final String BD_TOKEN_QA = "BD_TOKEN_QA_PLACEHOLDER";
    public static final String BASE_URL_QA = "https://testing.example/";
    public static final String BD_TOKEN_PRODUCTION = "BD_TOKEN_PRODUCTION_PLACEHOLDER";
    public static final String BASE_URL_PRODUCTION = "https://production.example/";


    public static final String BD_TOKEN_VISION = "BD_TOKEN_VISION_PLACEHOLDER";

    /**
     * Sent as the userName query or form value on uploads. Because it is a non-empty constant, the
     * init checks below in practice depend on BD_TOKEN alone.
     */
    public static final String USERNAME = "Device_Upload";
    /**
     * Both stay null until setServers finds a matching stage. If the stored stage matches none of
     * the three, every isInitAvailable variant reports not ready.
     */
    private String BD_TOKEN;
    private String BASE_URL;
    //Context
    private Context context = null;
    //Gateway WiFi MacAddress
    private String hubMacAddress;
    /**
     * Gateway WiFi MAC as raw bytes, refreshed at the start of each data or command chain and
     * written first in every binary body. When conversion fails it is empty, and each body is that
     * many bytes shorter.
     */
    private byte[] hubMacAddressHex;

    //Locks Max available
    private static final int MAX_AVAILABLE = 1;
    /**
     * One permit each, and the semaphores below are static. A given kind of request can therefore
     * run only once at a time across all instances.
     */
    private static final int UPLOAD_DATA_MAX_AVAILABLE = MAX_AVAILABLE;
    private static final int UPLOAD_DATA_UPLOAD_DOWNLOAD_LOG_MAX_AVAILABLE = MAX_AVAILABLE;
    private static final int UPLOAD_REMOTE_COMMAND_STATUS_MAX_AVAILABLE = MAX_AVAILABLE;
    //Locks
    private static final Semaphore uploadDataSemaphore = new Semaphore(UPLOAD_DATA_MAX_AVAILABLE, true);
    /**
     * The public entry points use tryAcquire, which does not wait. A busy lock makes the call
     * return false at once instead of queuing it.
     */
    private static final Semaphore staticMacSemaphore = new Semaphore(MAX_AVAILABLE, true);
    private static final Semaphore uploadDataUploadDownloadLogSemaphore = new Semaphore(UPLOAD_DATA_UPLOAD_DOWNLOAD_LOG_MAX_AVAILABLE, true);
    private static final Semaphore uploadRemoteCommandsStatusSemaphore = new Semaphore(UPLOAD_REMOTE_COMMAND_STATUS_MAX_AVAILABLE, true);
    //Models
    private SqLiteDeviceData sqLiteDeviceData = null;
    /**
     * These fields hold the record being sent by the current data, image, log or command request.
     * Each is reset to null before a pick and read again by that request's handlers to log and
     * delete exactly that row.
     */
    private SqLiteLocalImageModel sqLiteLocalImageModel = null;
    private SqLiteDataUploadDownloadLog sqLiteDataUploadDownloadLog = null;
    private SqLiteDeviceCommand sqLiteDeviceCommandModel = null;

    /**
     * SDK call for get instance
     *
     * @param context Context
     */
    public SmartServerAPI(Context context) {
        this.context = context;
        // The server stage is read only here, so a stage change saved later takes effect only in a
        // new instance.
        setServers();
    }

    /**
     * Maps the stored stage to a token and URL pair; for example, a stage equal to
     * Common.PRODUCTION selects BD_TOKEN_PRODUCTION and BASE_URL_PRODUCTION. An unmatched stage
     * leaves both fields unchanged.
     */
    private void setServers() {
        int serverStage = SPreferences.getServerStage0(context);
        if (serverStage == Common.QA) {
            //Testing
            this.BD_TOKEN = BD_TOKEN_QA;
            this.BASE_URL = BASE_URL_QA;
        } else if (serverStage == Common.PRODUCTION) {
            //Production
            this.BD_TOKEN = BD_TOKEN_PRODUCTION;
            this.BASE_URL = BASE_URL_PRODUCTION;
        } else if (serverStage == Common.VISION) {
            //Vision
            this.BD_TOKEN = BD_TOKEN_VISION;
            this.BASE_URL = BASE_URL_VISION;
        }
    }

    /**
     * SDK call for check is init available or not for call api
     * This is without callback.
     *
     * @param context Context
     * @return boolean
     */
    public synchronized boolean isInitAvailable(Context context) {
        // Callback-free form, used by uploadRemoteCommandsStatus. A null context gives false
        // without checking the token.
        boolean isInitAvailable = false;
        if (context != null) {
            //true only when BD_TOKEN and USERNAME are both set
            if (!TextUtils.isEmpty(BD_TOKEN) && !TextUtils.isEmpty(USERNAME)) {
                isInitAvailable = true;
            }
        }
        return isInitAvailable;
    }

    /**
     * SDK call for check is init available or not for call api
     * This is internal use for check callback based
     *
     * @param lock       Used for release lock after callback
     * @param context    Context
     * @param wsCallback WSCallback is used for api callback
     * @return boolean
     */
    public synchronized boolean isInitAvailable(Semaphore lock, Context context, WSCallback wsCallback) {
        // On failure this form reports through CallbackUtils with the given lock and returns
        // false, so the caller simply stops. A missing token is reported with HTTP 401, a null
        // context with status 0.
        if (context != null) {
            //true only when BD_TOKEN and USERNAME are both set
            if (!TextUtils.isEmpty(BD_TOKEN) && !TextUtils.isEmpty(USERNAME)) {
                return true;
            } else {
                CallbackUtils.onCallbackFailure(lock, wsCallback, "APIKey and UserName not correct.", HttpURLConnection.HTTP_UNAUTHORIZED, new Exception("APIKey and UserName not correct."));
            }
        } else {
            CallbackUtils.onCallbackFailure(lock, wsCallback, "Context is Null", 0, new Exception("Context is Null"));
        }
        return false;
    }

    /**
     * SDK call for check is init available or not for call api
     *
     * @param context          context
     * @param wsUploadCallback WSUploadCallback
     * @return boolean
     */
    private synchronized boolean isInitAvailable(Context context, WSUploadCallback wsUploadCallback) {

        // Upload form. Failures always go out with uploadDataSemaphore, whatever lock the caller
        // holds, and with a null status model because no record has been picked yet.
        if (context != null) {
            //true only when BD_TOKEN and USERNAME are both set
            if (!TextUtils.isEmpty(BD_TOKEN) && !TextUtils.isEmpty(USERNAME)) {
                return true;
            } else {
                CallbackUtils.onUploadFailCallbackFailure(SmartServerAPI.uploadDataSemaphore, wsUploadCallback, null, "APIKey and UserName not correct.", HttpURLConnection.HTTP_UNAUTHORIZED, new Exception("APIKey and UserName not correct."));
            }
        } else {
            CallbackUtils.onUploadFailCallbackFailure(SmartServerAPI.uploadDataSemaphore, wsUploadCallback, null, "Context is Null", 0, new Exception("Context is Null"));
        }
        return false;
    }

    /**
     * SDK call for check internet available or not.
     * This is without callback.
     *
     * @param context Context
     * @return boolean
     */
    private synchronized boolean isNetworkAvailable(Context context) {
        // Delegates to the library check. It makes no callback and does no lock handling, so on
        // false the caller must deal with its own lock.
        if (context != null) {
            return Utils.isNetworkAvailable(context);
        }
        return false;
    }

    /**
     * SDK call for check internet available or not.
     * This is internal use for check callback based
     *
     * @param lock       Used for release lock after callback
     * @param context    Context
     * @param wsCallback WSCallback is used for api callback
     * @return boolean
     */
    private synchronized boolean isNetworkAvailable(Semaphore lock, Context context, WSCallback wsCallback) {
        // A null context and a missing network both end in the same "Internet not available."
        // report with status 0.
        if (context != null) {
            if (Utils.isNetworkAvailable(context)) {
                return true;
            }
        }
        CallbackUtils.onCallbackFailure(lock, wsCallback, "Internet not available.", 0, new Exception("Internet not available."));
        return false;
    }


    /**
     * SDK call for check internet available or not
     *
     * @param context          context
     * @param wsUploadCallback WSUploadCallback
     * @return boolean
     */
    private synchronized boolean isNetworkAvailable(Context context, WSUploadCallback wsUploadCallback) {
        // Same logic as the callback form, but reported through the upload failure helper with
        // uploadDataSemaphore and no status model.
        if (context != null) {
            if (Utils.isNetworkAvailable(context)) {
                return true;
            }
        }
        CallbackUtils.onUploadFailCallbackFailure(SmartServerAPI.uploadDataSemaphore, wsUploadCallback, null, "Internet not available.", 0, new Exception("Internet not available."));
        return false;
    }

    /**
     * SDK call for check data available or not for push to server
     *
     * @return boolean
     */
    public synchronized boolean isDataAvailableForUpload() {
        // True when either table holds a row. Count errors are logged in the helpers and read as
        // zero, so a database error looks like an empty queue and ends an upload chain.
        if (context != null) {
            try {
                return isEventDataAvailableForUpload() || isImageDataAvailableForUpload();
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    private synchronized boolean isEventDataAvailableForUpload() {
        if (context != null) {
            try {
                return getEventDataCount() > 0;
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    private synchronized long getEventDataCount() {
        if (context != null) {
            try {
                // Counts the rows on every call with no caching, so the value already reflects the
                // delete made after the previous request.
                return new SqLiteDeviceData().count(context);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return 0;
    }

    private synchronized long getTotalDataCount() {
        // Sum used for progress. For example, 3 stored readings and 2 images give 5 before the
        // first send, then 4 once the first reading is deleted.
        return getEventDataCount() + getImageDataCount();
    }

    private synchronized boolean isImageDataAvailableForUpload() {
        if (context != null) {
            try {
                return getImageDataCount() > 0;
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    /**
     * Same pattern as getEventDataCount, applied to the image table; any error counts as zero.
     */
    private synchronized long getImageDataCount() {
        if (context != null) {
            try {
                return new SqLiteLocalImageModel().count(context);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return 0;
    }

    /**
     * SDK call for looking up a device on the server by its static MacAddress
     *
     * @param context
     * @param deviceMacAddress Hardware Address of the device
     * @param staticMacAddress Static MacAddress of the device
     * @param wsCallback       WSStringCallback is used for api callback
     * @return boolean is false
     */
    public synchronized boolean getDeviceByStaticMac(Context context, String deviceMacAddress, String staticMacAddress, WSStringCallback wsCallback) {
        try {
            // A busy lock makes this method return false without any callback. If tryAcquire
            // itself throws, the error is logged and the request goes ahead without holding a
            // permit.
            if (staticMacSemaphore != null && !staticMacSemaphore.tryAcquire()) {
                return false;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        // Each check reports its own failure with staticMacSemaphore, so nothing more is needed on
        // false. The network is tested only after the init check passes.
        if (isInitAvailable(staticMacSemaphore, context, wsCallback) && isNetworkAvailable(staticMacSemaphore, context, wsCallback)) {
            // The lookup runs from a thread pool. Its result reaches the caller only through
            // wsCallback, and the lock is handed to WSDeviceStaticMac together with it.
            WSDeviceStaticMac wsDeviceStaticMac = new WSDeviceStaticMac(context, SmartServerAPI.staticMacSemaphore, BASE_URL, BD_TOKEN, deviceMacAddress, staticMacAddress, wsCallback);
            wsDeviceStaticMac.executeFromThreadPool("getWhiteListDevices");
        }
        // False is returned whether or not the lookup started, so callers must rely on the
        // callback rather than this value.
        return false;
    }

    /**
     * SDK call for upload data
     *
     * @param wsUploadCallback will be WSUploadCallback
     * @return boolean
     */
    public synchronized boolean uploadData(WSUploadCallback wsUploadCallback) {
        try {
            // Only one data and image chain can run at a time. A second call while a chain is
            // active logs a message and returns false with no callback.
            if (uploadDataSemaphore != null && !uploadDataSemaphore.tryAcquire()) {
                MyBugfender.Log.d(TAG, "UploadData Acquired");
                return false;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        // Both checks report their own failures with the upload lock, and the method still returns
        // true afterwards. True therefore only says the lock was taken; results come through the
        // callback.
        if (isInitAvailable(context, wsUploadCallback) && isNetworkAvailable(context, wsUploadCallback)) {
            if (isDataAvailableForUpload() && context != null) {
                try {
                    // The hub MAC is read once per chain and reused by every recursive request.
                    // For example, an address given as 12 hex digits yields 6 bytes.
                    hubMacAddressHex = Utils.hexToBytes(Utils.getWIFIMacAddress(context));
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                    hubMacAddressHex = new byte[0];
                }
                // Starts the chain. Later steps run from the HTTP success handler, and the lock is
                // passed down so the final step can hand it to CallbackUtils.
                uploadDeviceDataImage(SmartServerAPI.uploadDataSemaphore, wsUploadCallback);
                return true;
            }
            // Reached when both tables are empty. It is reported as a failure carrying the upload
            // lock.
            CallbackUtils.onUploadFailCallbackFailure(SmartServerAPI.uploadDataSemaphore, wsUploadCallback, null, "Data not available for upload.", 0, new Exception("Data not available for upload."));
        }
        return true;
    }

    /**
     * Upload LE Device data Or Image data Push To Server
     *
     * @param lock             Semaphore is used for block multiple request
     * @param wsUploadCallback WSUploadCallback is used for api callback
     */
    private synchronized void uploadDeviceDataImage(final Semaphore lock, final WSUploadCallback wsUploadCallback) {

        try {
            // Re-checked on every recursive step. When the callback is null or both tables are
            // empty, the method falls through to the failure report at the end.
            if (wsUploadCallback != null && context != null && isDataAvailableForUpload()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Body layout: hub MAC bytes, one type byte (1 for a reading, 2 for an image),
                // then the stored payload. With a 6-byte MAC and a 100-byte reading, the body is 6
                // + 1 + 100 = 107 bytes.
                os.write(hubMacAddressHex);
                // Both fields are cleared before picking, so the handlers below see only the
                // record chosen in this pass; at most one of them ends up set.
                sqLiteDeviceData = null;
                sqLiteLocalImageModel = null;
                String contentType = "";
                // Readings always go first. Images are picked only once the device data table
                // reports no rows.
                if (isEventDataAvailableForUpload()) {
                    // list(context, 1) fetches a single row. The progress count sent just after
                    // includes the row about to be uploaded.
                    List<SqLiteDeviceData> sqLiteDeviceDataList = new SqLiteDeviceData().list(context, 1);
                    if (sqLiteDeviceDataList != null && sqLiteDeviceDataList.size() > 0) {
                        sqLiteDeviceData = sqLiteDeviceDataList.get(0);
                        wsUploadCallback.onProgress(getTotalDataCount(), sqLiteDeviceData.getMacAddress(), "Data Uploading...");
                        MyBugfender.Log.d(TAG, "Uploading Data ID :" + sqLiteDeviceData.getId() + " MacAddress : " + sqLiteDeviceData.getMacAddress(), 3);
                        os.write(1);
                        os.write(sqLiteDeviceData.getData());
                        contentType = "application/octet-stream";
                    }
                } else if (isImageDataAvailableForUpload()) {
                    // If the list comes back empty despite the count, no type byte or payload is
                    // written. The body then holds only the hub MAC and the content type stays
                    // empty.
                    List<SqLiteLocalImageModel> sqLiteLocalImageModelList = new SqLiteLocalImageModel().list(context, 1);
                    if (sqLiteLocalImageModelList != null && sqLiteLocalImageModelList.size() > 0) {
                        sqLiteLocalImageModel = sqLiteLocalImageModelList.get(0);
                        wsUploadCallback.onProgress(getTotalDataCount(), sqLiteLocalImageModel.getMacAddress(), "Image Uploading...");
                        MyBugfender.Log.d(TAG, "Uploading ImageData ID :" + sqLiteLocalImageModel.getId() + " MacAddress : " + sqLiteLocalImageModel.getMacAddress(), 3);

                        // Type byte 2 marks an image payload, which is sent as image/jpeg rather
                        // than the octet-stream type used for readings.
                        os.write(2);
                        os.write(sqLiteLocalImageModel.getImage());
                        contentType = "image/jpeg";
                    }
                }
                // Captured before the request and parsed back in both handlers, so the logged
                // upload time spans the whole round trip.
                final String uploadStartTime = String.valueOf(System.currentTimeMillis());
                // The handlers run after this method has returned and released the monitor. They
                // use os, the start time and the record fields set in this pass.
                HttpTaskAsync httpTaskAsync = new HttpTaskAsync(null, new HttpModelDeviceDataBinaryUploadTask() {
                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (wsUploadCallback != null && context != null) {
                            UploadStatusModel uploadStatusModel = new UploadStatusModel();
                            uploadStatusModel.setUploadStartTime(Long.parseLong(uploadStartTime));
                            uploadStatusModel.setUploadFinishTime(System.currentTimeMillis());
                            uploadStatusModel.setUploadFailureReason("");
                            // The data length covers the whole body, including the hub MAC and
                            // type byte; for the example above it is 107, not the 100-byte
                            // payload.
                            uploadStatusModel.setUploadDataLength(os.toByteArray().length);
                            if (sqLiteDeviceData != null) {
                                uploadStatusModel.setMacAddress(sqLiteDeviceData.getMacAddress());
                                // Logging reads the download statistics from sqLiteDeviceData,
                                // which is still set here. The row is deleted only afterwards, so
                                // the next pass picks a different one.
                                saveDataUploadDownloadLog(true, uploadStatusModel);
                                MyBugfender.Log.d(TAG, "Uploaded Success Data ID :" + sqLiteDeviceData.getId() + " MacAddress : " + sqLiteDeviceData.getMacAddress(), 3);
                                sqLiteDeviceData.delete(context);
                            }
                            if (sqLiteLocalImageModel != null) {
                                uploadStatusModel.setMacAddress(sqLiteLocalImageModel.getMacAddress());
                                saveDataUploadDownloadLog(true, uploadStatusModel);
                                MyBugfender.Log.d(TAG, "Uploaded Success ImageData ID :" + sqLiteLocalImageModel.getId() + " MacAddress : " + sqLiteLocalImageModel.getMacAddress(), 3);
                                sqLiteLocalImageModel.delete(context);
                            }
                            // Recursion drives the chain. Each success reports its own status
                            // model, then starts the next record on the same lock; the
                            // all-uploaded report that ends the chain comes only when both tables
                            // are empty.
                            if (isDataAvailableForUpload()) {
                                wsUploadCallback.onSuccess(uploadStatusModel, httpModel);
                                uploadDeviceDataImage(lock, wsUploadCallback);
                            } else {
                                wsUploadCallback.onSuccess(uploadStatusModel, httpModel);
                                CallbackUtils.onUploadCallbackAllDataUploaded(lock, wsUploadCallback);
                            }
                        } else {
                            // A null context here, for example after onDestroy, ends the chain
                            // with a failure and skips the delete, so the sent row stays queued.
                            CallbackUtils.onUploadFailCallbackFailure(lock, wsUploadCallback, null, "Context is Null", 0, new Exception("Context is Null"));
                        }
                    }

                    @Override
                    protected void onFailure(HttpModel httpModel) {
                        if (wsUploadCallback != null) {
                            // Defaults of 0, null and an empty reason stand when the handler gets
                            // no model. The reason text comes only from the exception message.
                            int statusCode = 0;
                            Exception e = null;
                            String reason = "";
                            if (httpModel != null) {
                                statusCode = httpModel.getStatusCode();
                                e = httpModel.getException();
                                if (httpModel.getException() != null) {
                                    reason = httpModel.getException().getMessage();
                                }
                            }
                            UploadStatusModel uploadStatusModel = new UploadStatusModel();
                            uploadStatusModel.setUploadStartTime(Long.parseLong(uploadStartTime));
                            uploadStatusModel.setUploadFinishTime(System.currentTimeMillis());
                            // For example, status 500 with the exception message "timeout" gives
                            // "Status Code : 500 timeout". With no model it reads "Status Code : 0
                            // ".
                            uploadStatusModel.setUploadFailureReason("Status Code : " + statusCode + " " + reason);
                            uploadStatusModel.setUploadDataLength(os.toByteArray().length);
                            if (sqLiteDeviceData != null) {
                                uploadStatusModel.setMacAddress(sqLiteDeviceData.getMacAddress());
                                // A failed upload is logged, but its record is not deleted and
                                // stays in its table for a later chain. The chain stops here
                                // instead of moving on to the next record.
                                saveDataUploadDownloadLog(false, uploadStatusModel);
                            }
                            if (sqLiteLocalImageModel != null) {
                                uploadStatusModel.setMacAddress(sqLiteLocalImageModel.getMacAddress());
                                saveDataUploadDownloadLog(false, uploadStatusModel);
                            }
                            // Ends the chain by handing the lock and the filled status model to
                            // the upload failure helper.
                            CallbackUtils.onUploadFailCallbackFailure(lock, wsUploadCallback, uploadStatusModel, reason, statusCode, e);
                        }
                    }
                });
                // The stored timeout is multiplied by 1000 as a long and cast back to int; for
                // example, 30 becomes 30000.
                httpTaskAsync.setConnectionTimeout((int) (SPreferences.getServerConnectionTimeout(context) * 1000L));
                // Query string: the token is appended as is, while userName, appName and
                // appVersion are URL-encoded, and sdkVersion is sent empty.
                String url = BASE_URL + "Controllers/DataUploader.ashx?bdToken=" + BD_TOKEN + "&userName=" + Utils.getURLEncode(USERNAME) + "&sdkVersion=&appName=" + Utils.getURLEncode(AppInfoUtils.getAppName(context)) + "&appVersion=" + Utils.getURLEncode(AppInfoUtils.getAppVersion(context));
                // Sends the byte array with the content type chosen above. The type stays empty
                // when neither list returned a row.
                httpTaskAsync.executeFromThreadPool(url, os.toByteArray(), contentType);
                return;
            }
        } catch (Exception e) {
            // Any exception while building the body or starting the request lands here. It is
            // reported with the same "Data not available for upload." text as an empty queue,
            // which also ends the chain.
            MyBugfender.Log.e(TAG, e);
        }
        //This Call If Data not available for upload or Upload data failed
        CallbackUtils.onUploadFailCallbackFailure(lock, wsUploadCallback, null, "Data not available for upload.", 0, new Exception("Data not available for upload."));
    }

    /**
     * Save Upload Data result for generating log
     *
     * @param isSuccess         boolean of success or failure
     * @param uploadStatusModel UploadStatusModel
     */
    private synchronized void saveDataUploadDownloadLog(boolean isSuccess, UploadStatusModel uploadStatusModel) {
        MyBugfender.Log.d(TAG, "saveDataUploadDownloadLog", 3);
        // Nothing is logged when neither record field is set or the context is gone. Otherwise
        // dataType 1 marks a reading and 2 an image, matching the type byte in the upload body.
        if (sqLiteDeviceData != null || sqLiteLocalImageModel != null) {
            if (context == null) {
                return;
            }
            if (isSuccess) {
                SqLiteDataUploadDownloadLog sqLiteDataUploadDownloadLog = new SqLiteDataUploadDownloadLog();
                sqLiteDataUploadDownloadLog.setMacAddress(uploadStatusModel.getMacAddress());
                if (sqLiteDeviceData != null) {
                    // Download statistics are copied from the record into both the status model,
                    // which the caller then passes to the upload callback, and the log row.
                    // Long.valueOf parses the stored text, so these values must be decimal
                    // numbers.
                    sqLiteDataUploadDownloadLog.setDataType(1);
                    uploadStatusModel.setDownloadStartTime(Long.valueOf(sqLiteDeviceData.getDownloadStartTime()));
                    sqLiteDataUploadDownloadLog.setDownloadStartTime(sqLiteDeviceData.getDownloadStartTime());
                    uploadStatusModel.setDownloadFinishTime(Long.valueOf(sqLiteDeviceData.getDownloadFinishTime()));
                    sqLiteDataUploadDownloadLog.setDownloadFinishTime(sqLiteDeviceData.getDownloadFinishTime());
                    uploadStatusModel.setDownloadFailureReason(sqLiteDeviceData.getDownloadFailureReason());
                    sqLiteDataUploadDownloadLog.setDownloadFailureReason(sqLiteDeviceData.getDownloadFailureReason());
                    uploadStatusModel.setDownloadDataLength(Long.valueOf(sqLiteDeviceData.getDownloadDataLength()));
                    sqLiteDataUploadDownloadLog.setDownloadDataLength(sqLiteDeviceData.getDownloadDataLength());
                    uploadStatusModel.setDownloadRecordCount(Long.valueOf(sqLiteDeviceData.getDownloadRecordCount()));
                    sqLiteDataUploadDownloadLog.setDownloadRecordCount(sqLiteDeviceData.getDownloadRecordCount());
                } else if (sqLiteLocalImageModel != null) {
                    sqLiteDataUploadDownloadLog.setDataType(2);
                    uploadStatusModel.setDownloadStartTime(Long.valueOf(sqLiteLocalImageModel.getDownloadStartTime()));
                    sqLiteDataUploadDownloadLog.setDownloadStartTime(sqLiteLocalImageModel.getDownloadStartTime());
                    uploadStatusModel.setDownloadFinishTime(Long.valueOf(sqLiteLocalImageModel.getDownloadFinishTime()));
                    sqLiteDataUploadDownloadLog.setDownloadFinishTime(sqLiteLocalImageModel.getDownloadFinishTime());
                    uploadStatusModel.setDownloadFailureReason(sqLiteLocalImageModel.getDownloadFailureReason());
                    sqLiteDataUploadDownloadLog.setDownloadFailureReason(sqLiteLocalImageModel.getDownloadFailureReason());
                    uploadStatusModel.setDownloadDataLength(Long.valueOf(sqLiteLocalImageModel.getDownloadDataLength()));
                    sqLiteDataUploadDownloadLog.setDownloadDataLength(sqLiteLocalImageModel.getDownloadDataLength());
                    uploadStatusModel.setDownloadRecordCount(Long.valueOf(sqLiteLocalImageModel.getDownloadRecordCount()));
                    sqLiteDataUploadDownloadLog.setDownloadRecordCount(sqLiteLocalImageModel.getDownloadRecordCount());
                }
                // Times and length are stored in the log row as strings, and the upload record
                // count is always written as 0.
                sqLiteDataUploadDownloadLog.setUploadStartTime(String.valueOf(uploadStatusModel.getUploadStartTime()));
                sqLiteDataUploadDownloadLog.setUploadFinishTime(String.valueOf(uploadStatusModel.getUploadFinishTime()));
                sqLiteDataUploadDownloadLog.setUploadFailureReason("");
                sqLiteDataUploadDownloadLog.setUploadDataLength(String.valueOf(uploadStatusModel.getUploadDataLength()));
                sqLiteDataUploadDownloadLog.setUploadRecordCount(String.valueOf(0));
                sqLiteDataUploadDownloadLog.save(context);
            } else {
                // Failure branch: the same copying, except that the row keeps the status text
                // built by onFailure as its upload failure reason.
                SqLiteDataUploadDownloadLog sqLiteDataUploadDownloadLog = new SqLiteDataUploadDownloadLog();
                sqLiteDataUploadDownloadLog.setMacAddress(uploadStatusModel.getMacAddress());
                if (sqLiteDeviceData != null) {
                    sqLiteDataUploadDownloadLog.setDataType(1);
                    uploadStatusModel.setDownloadStartTime(Long.valueOf(sqLiteDeviceData.getDownloadStartTime()));
                    sqLiteDataUploadDownloadLog.setDownloadStartTime(sqLiteDeviceData.getDownloadStartTime());
                    uploadStatusModel.setDownloadFinishTime(Long.valueOf(sqLiteDeviceData.getDownloadFinishTime()));
                    sqLiteDataUploadDownloadLog.setDownloadFinishTime(sqLiteDeviceData.getDownloadFinishTime());
                    uploadStatusModel.setDownloadFailureReason(sqLiteDeviceData.getDownloadFailureReason());
                    sqLiteDataUploadDownloadLog.setDownloadFailureReason(sqLiteDeviceData.getDownloadFailureReason());
                    uploadStatusModel.setDownloadDataLength(Long.valueOf(sqLiteDeviceData.getDownloadDataLength()));
                    sqLiteDataUploadDownloadLog.setDownloadDataLength(sqLiteDeviceData.getDownloadDataLength());
                    uploadStatusModel.setDownloadRecordCount(Long.valueOf(sqLiteDeviceData.getDownloadRecordCount()));
                    sqLiteDataUploadDownloadLog.setDownloadRecordCount(sqLiteDeviceData.getDownloadRecordCount());
                } else if (sqLiteLocalImageModel != null) {
                    sqLiteDataUploadDownloadLog.setDataType(2);
                    uploadStatusModel.setDownloadStartTime(Long.valueOf(sqLiteLocalImageModel.getDownloadStartTime()));
                    sqLiteDataUploadDownloadLog.setDownloadStartTime(sqLiteLocalImageModel.getDownloadStartTime());
                    uploadStatusModel.setDownloadFinishTime(Long.valueOf(sqLiteLocalImageModel.getDownloadFinishTime()));
                    sqLiteDataUploadDownloadLog.setDownloadFinishTime(sqLiteLocalImageModel.getDownloadFinishTime());
                    uploadStatusModel.setDownloadFailureReason(sqLiteLocalImageModel.getDownloadFailureReason());
                    sqLiteDataUploadDownloadLog.setDownloadFailureReason(sqLiteLocalImageModel.getDownloadFailureReason());
                    uploadStatusModel.setDownloadDataLength(Long.valueOf(sqLiteLocalImageModel.getDownloadDataLength()));
                    sqLiteDataUploadDownloadLog.setDownloadDataLength(sqLiteLocalImageModel.getDownloadDataLength());
                    uploadStatusModel.setDownloadRecordCount(Long.valueOf(sqLiteLocalImageModel.getDownloadRecordCount()));
                    sqLiteDataUploadDownloadLog.setDownloadRecordCount(sqLiteLocalImageModel.getDownloadRecordCount());
                }
                sqLiteDataUploadDownloadLog.setUploadStartTime(String.valueOf(uploadStatusModel.getUploadStartTime()));
                sqLiteDataUploadDownloadLog.setUploadFinishTime(String.valueOf(uploadStatusModel.getUploadFinishTime()));
                sqLiteDataUploadDownloadLog.setUploadFailureReason(uploadStatusModel.getUploadFailureReason());
                sqLiteDataUploadDownloadLog.setUploadDataLength(String.valueOf(uploadStatusModel.getUploadDataLength()));
                sqLiteDataUploadDownloadLog.setUploadRecordCount(String.valueOf(0));
                sqLiteDataUploadDownloadLog.save(context);
            }
            MyBugfender.Log.d(TAG, "Device data upload download saved", 4);
        }
    }

    /**
     * Check  is DataUploadDownload Log Available For Upload
     *
     * @return Boolean
     */
    public synchronized boolean isDataUploadDownloadLogAvailableForUpload() {
        // Same pattern as the other availability checks, applied to the log table that
        // saveDataUploadDownloadLog fills.
        if (context != null) {
            try {
                return getDataUploadDownloadLogCount() > 0;
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    private synchronized long getDataUploadDownloadLogCount() {
        if (context != null) {
            try {
                return new SqLiteDataUploadDownloadLog().count(context);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return 0;
    }

    /**
     * uploadDataUploadDownloadLog
     *
     * @param wsStringCallback WSStringProgressCallback
     * @return Boolean
     */
    public synchronized boolean uploadDataUploadDownloadLog(WSStringProgressCallback wsStringCallback) {
        try {
            // This lock is separate from the data upload lock, so a log chain can run while a data
            // chain is active. A busy lock returns false with no callback.
            if (uploadDataUploadDownloadLogSemaphore != null && !uploadDataUploadDownloadLogSemaphore.tryAcquire()) {
                MyBugfender.Log.d(TAG, "UploadDataUploadDownloadLog Acquired");
                return false;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        // Each check reports its own failure with the log lock. True is still returned afterwards,
        // meaning only that the lock was taken.
        if (isInitAvailable(uploadDataUploadDownloadLogSemaphore, context, wsStringCallback) && isNetworkAvailable(uploadDataUploadDownloadLogSemaphore, context, wsStringCallback)) {
            if (isDataUploadDownloadLogAvailableForUpload() && context != null) {
                try {
                    // Here the gateway MAC is kept as text and sent as a form field, not as body
                    // bytes. An error leaves it empty, and the field is then left out.
                    hubMacAddress = Utils.getWIFIMacAddress(context);
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                    hubMacAddress = "";
                }
                uploadDataUploadDownloadLogStatus(uploadDataUploadDownloadLogSemaphore, wsStringCallback);
                return true;
            }
            // No log rows: reported as a failure with the log lock, which ends the call.
            CallbackUtils.onCallbackFailure(uploadDataUploadDownloadLogSemaphore, wsStringCallback, "Data not available for upload.", 0, new Exception("Data not available for upload."));
        }
        return true;
    }

    /**
     * Upload Data Upload Download Log Status To Server
     *
     * @param lock             Semaphore is used for block multiple request
     * @param wsStringCallback WSStringProgressCallback is used for api callback
     */
    private synchronized void uploadDataUploadDownloadLogStatus(final Semaphore lock, final WSStringProgressCallback wsStringCallback) {
        try {
            // Re-checked on every recursive step. A null callback or an empty log table falls
            // through to the failure report at the end.
            if (wsStringCallback != null && context != null && isDataUploadDownloadLogAvailableForUpload()) {

                List<NameValuePair> parameters = new ArrayList<>();
                // Form parameters: the token always, userName and gateway MAC only when non-empty,
                // and the log row as a one-element JSON array under DATA.
                parameters.add(new BasicNameValuePair(WSDataUploadDownloadLogStatus.RQ_KEY.BDTOKEN, BD_TOKEN));

                if (!TextUtils.isEmpty(USERNAME)) {
                    parameters.add(new BasicNameValuePair(WSDataUploadDownloadLogStatus.RQ_KEY.USERNAME, USERNAME));
                }
                if (!TextUtils.isEmpty(hubMacAddress)) {
                    parameters.add(new BasicNameValuePair(WSDataUploadDownloadLogStatus.RQ_KEY.GWMAC, hubMacAddress));
                }

                // Cleared so that the success handler deletes only the row loaded in this pass.
                this.sqLiteDataUploadDownloadLog = null;

                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();

                // One row per request. If the list comes back empty, the JSON array still receives
                // one empty object.
                List<SqLiteDataUploadDownloadLog> sqLiteDataUploadDownloadLogList = new SqLiteDataUploadDownloadLog().list(context, 1);
                if (sqLiteDataUploadDownloadLogList != null && sqLiteDataUploadDownloadLogList.size() > 0) {
                    this.sqLiteDataUploadDownloadLog = sqLiteDataUploadDownloadLogList.get(0);

                    wsStringCallback.onProgress(getDataUploadDownloadLogCount(), this.sqLiteDataUploadDownloadLog.getMacAddress() + " Log Data Uploading...");

                    MyBugfender.Log.d(TAG, "Uploading Log Data ID :" + this.sqLiteDataUploadDownloadLog.getId() + " MacAddress : " + this.sqLiteDataUploadDownloadLog.getMacAddress(), 3);

                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DEVICEMACADDRESS, this.sqLiteDataUploadDownloadLog.getMacAddress());

                    // Numeric columns are stored as text and parsed here. A non-numeric value
                    // throws, and the outer catch reports it as "Data not available for upload.",
                    // ending the chain.
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DOWNLOADSTARTTIME, Long.parseLong(this.sqLiteDataUploadDownloadLog.getDownloadStartTime()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DOWNLOADFINISHTIME, Long.parseLong(this.sqLiteDataUploadDownloadLog.getDownloadFinishTime()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DOWNLOADFAILUREREASON, this.sqLiteDataUploadDownloadLog.getDownloadFailureReason());
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DOWNLOADDATALENGTH, Long.parseLong(this.sqLiteDataUploadDownloadLog.getDownloadDataLength()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.DOWNLOADRECORDCOUNT, Long.parseLong(this.sqLiteDataUploadDownloadLog.getDownloadRecordCount()));

                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.UPLOADSTARTTIME, Long.parseLong(this.sqLiteDataUploadDownloadLog.getUploadStartTime()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.UPLOADFINISHTIME, Long.parseLong(this.sqLiteDataUploadDownloadLog.getUploadFinishTime()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.UPLOADFAILUREREASON, this.sqLiteDataUploadDownloadLog.getUploadFailureReason());
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.UPLOADDATALENGTH, Long.parseLong(this.sqLiteDataUploadDownloadLog.getUploadDataLength()));
                    jsonObject.put(WSDataUploadDownloadLogStatus.RQ_KEY.UPLOADRECORDCOUNT, Long.parseLong(this.sqLiteDataUploadDownloadLog.getUploadRecordCount()));
                }
                //add jsonArray to request parameters
                jsonArray.put(jsonObject);
                parameters.add(new BasicNameValuePair(WSDataUploadDownloadLogStatus.RQ_KEY.DATA, jsonArray.toString()));

                // Form-post task. Its handlers run later and reach the sent row through the
                // sqLiteDataUploadDownloadLog field.
                HttpTaskAsync httpTaskAsync = new HttpTaskAsync(null, new HttpModelDeviceDataUploadTask() {
                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    protected void onSuccess(HttpModel httpModel) {
                        if (context != null) {
                            // HTTP success alone does not count: the body must be JSON whose
                            // SUCCESS key is true. A missing body, a missing key or invalid JSON
                            // all end as a failure with this default message.
                            String reason = WSDataUploadDownloadLogStatus.RS_VALUE.MESSAGE;
                            int statusCode = 0;
                            Exception e = null;
                            try {

                                if (httpModel != null) {
                                    statusCode = httpModel.getStatusCode();
                                }
                                if (httpModel != null && !TextUtils.isEmpty(httpModel.getResponse())) {
                                    JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                                    if (jsonObject.has(WSDataUploadDownloadLogStatus.RS_KEY.SUCCESS)) {
                                        // On acceptance the row is deleted and the next row is
                                        // sent on the same lock. The success report that hands
                                        // over the lock comes only after the last row.
                                        if (jsonObject.optBoolean(WSDataUploadDownloadLogStatus.RS_KEY.SUCCESS, false)) {
                                            if (sqLiteDataUploadDownloadLog != null) {
                                                MyBugfender.Log.d(TAG, "Uploaded Log Success Data ID :" + sqLiteDataUploadDownloadLog.getId() + " MacAddress : " + sqLiteDataUploadDownloadLog.getMacAddress(), 3);
                                                sqLiteDataUploadDownloadLog.delete(context);
                                            }
                                            if (isDataUploadDownloadLogAvailableForUpload()) {
                                                uploadDataUploadDownloadLogStatus(lock, wsStringCallback);
                                            } else {
                                                CallbackUtils.onStringCallbackSuccess(lock, wsStringCallback, httpModel);
                                            }
                                            return;
                                        } else {
                                            // A false SUCCESS uses the server's MESSAGE when it is
                                            // present, otherwise the default text, and ends the
                                            // chain.
                                            if (jsonObject.has(WSDataUploadDownloadLogStatus.RS_KEY.MESSAGE)) {
                                                reason = jsonObject.optString(WSDataUploadDownloadLogStatus.RS_KEY.MESSAGE, WSDataUploadDownloadLogStatus.RS_VALUE.MESSAGE);
                                            }
                                            e = new Exception(reason);
                                            CallbackUtils.onCallbackFailure(lock, wsStringCallback, reason, statusCode, e);
                                            return;
                                        }
                                    }

                                }
                                // Reached when the response lacks a SUCCESS key. If JSON parsing
                                // threw instead, e stays null and only the reason is reported.
                                e = new Exception(reason);
                            } catch (Exception e1) {
                                MyBugfender.Log.e(TAG, e1);
                            }
                            CallbackUtils.onCallbackFailure(lock, wsStringCallback, reason, statusCode, e);

                        } else {
                            CallbackUtils.onCallbackFailure(lock, wsStringCallback, "Context is Null", 0, new Exception("Context is Null"));
                        }
                    }

                    @Override
                    protected void onFailure(HttpModel httpModel) {
                        // The response body becomes the reason only when the exception message is
                        // empty. Otherwise the reason stays empty and the exception itself carries
                        // the message.
                        String reason = "";
                        int statusCode = 0;
                        Exception e = null;
                        if (httpModel != null) {
                            statusCode = httpModel.getStatusCode();
                            e = httpModel.getException();
                            if (httpModel.getException() != null) {
                                if (TextUtils.isEmpty(e.getMessage())) {
                                    reason = httpModel.getResponse();
                                }
                            }
                        }
                        CallbackUtils.onCallbackFailure(lock, wsStringCallback, reason, statusCode, e);
                    }
                });
                httpTaskAsync.setConnectionTimeout((int) (SPreferences.getServerConnectionTimeout(context) * 1000L));
                // WSDataUploadDownloadLogStatus supplies the path, which is joined to the stage's
                // base URL.
                httpTaskAsync.executeFromThreadPool(BASE_URL + WSDataUploadDownloadLogStatus.getURL(), parameters, "");
                return;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        CallbackUtils.onCallbackFailure(lock, wsStringCallback, "Data not available for upload.", 0, new Exception("Data not available for upload."));
    }

    /**
     * isRemoteCommandsExecutedStatusAvailableForUpload
     *
     * @return Boolean
     */
    public synchronized boolean isRemoteCommandsExecutedStatusAvailableForUpload() {
        if (context != null) {
            try {
                return getRemoteCommandsExecutedStatusCount() > 0;
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    private synchronized long getRemoteCommandsExecutedStatusCount() {
        if (context != null) {
            try {
                // Counts the rows returned for the ExecutedAt > 0 filter, so commands that have
                // not run yet are never uploaded.
                return new SqLiteDeviceCommand().list(context, 0, "ExecutedAt > 0", null).size();
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return 0;
    }

    /**
     * uploadRemoteCommandsStatus
     *
     * @param wsBinaryCallback WSBinaryProgressCallback
     * @return Boolean
     */
    public synchronized boolean uploadRemoteCommandsStatus(WSBinaryProgressCallback wsBinaryCallback) {
        try {
            // This operation has its own lock. A busy lock returns false with no callback.
            if (uploadRemoteCommandsStatusSemaphore != null && !uploadRemoteCommandsStatusSemaphore.tryAcquire()) {
                MyBugfender.Log.d(TAG, "UploadRemoteCommandsStatus Acquired");
                return false;
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        // These are the callback-free checks. When the token is missing, the context is null or
        // the network is down, the caller gets true and no callback at all.
        if (isInitAvailable(context) && isNetworkAvailable(context)) {
            if (isRemoteCommandsExecutedStatusAvailableForUpload() && context != null) {
                try {
                    // The hub MAC bytes are refreshed here too, because the command body starts
                    // with them just like the data body.
                    hubMacAddressHex = Utils.hexToBytes(Utils.getWIFIMacAddress(context));
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                    hubMacAddressHex = new byte[0];
                }
                // Starts the command chain. Each later step is started by the success handler of
                // the step before it.
                uploadRemoteCommandsStatusDataRepeat(uploadRemoteCommandsStatusSemaphore, wsBinaryCallback);
                return true;
            }
            // No executed commands are stored, so a failure report carrying the lock ends the
            // call.
            CallbackUtils.onCallbackFailure(uploadRemoteCommandsStatusSemaphore, wsBinaryCallback, "Remote Commands Status not available for upload.", 0, new Exception("Remote Commands Status not available for upload."));
        } else {
            //No callback reports this case, so the lock is released here
            uploadRemoteCommandsStatusSemaphore.release();
        }
        return true;
    }

    /**
     * Upload Remote Commands Status To Server
     *
     * @param lock             Semaphore is used for block multiple request
     * @param wsBinaryCallback WSBinaryProgressCallback is used for api callback
     */
    private synchronized void uploadRemoteCommandsStatusDataRepeat(final Semaphore lock, final WSBinaryProgressCallback wsBinaryCallback) {
        try {
            // Re-checked on every recursive step. A null callback or no executed commands falls
            // through to the failure report at the end.
            if (wsBinaryCallback != null && context != null && isRemoteCommandsExecutedStatusAvailableForUpload()) {
                this.sqLiteDeviceCommandModel = null;
                SqLiteDeviceCommand sqLiteDeviceCommand = null;
                // Picks one executed command for each request.
                List<SqLiteDeviceCommand> sqLiteDeviceCommandList = new SqLiteDeviceCommand().list(context, 1, "ExecutedAt > 0", null);
                if (sqLiteDeviceCommandList != null && sqLiteDeviceCommandList.size() > 0) {
                    sqLiteDeviceCommand = sqLiteDeviceCommandList.get(0);
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if (sqLiteDeviceCommand != null) {
                    wsBinaryCallback.onProgress(getRemoteCommandsExecutedStatusCount(), Utils.getMacFormat(sqLiteDeviceCommand.getMacAddress()) + " RemoteCommands Status Data Uploading...");
                    this.sqLiteDeviceCommandModel = sqLiteDeviceCommand;

                    // Body layout: hub MAC, type byte 3, a 16-bit count fixed at 1, then one entry
                    // holding the device MAC bytes, command id, type command id, status byte,
                    // ExecutedAt, Value, Result and modifying user id.
                    os.write(hubMacAddressHex);
                    os.write(3);
                    BinaryReader.writeUInt16(os, 1);//Count

                    // Always true at this point, because the field was just set from a non-null
                    // command.
                    if (sqLiteDeviceCommandModel != null) {
                        String hexMacAddress = sqLiteDeviceCommandModel.getMacAddress();
                        // A null or empty address is replaced by twelve zero digits, so the MAC
                        // field is still written.
                        if (hexMacAddress == null || hexMacAddress.length() == 0) {
                            hexMacAddress = "000000000000";
                        }
                        os.write(Utils.hexToBytes(hexMacAddress));//MacAddress
                        BinaryReader.writeUInt32(os, sqLiteDeviceCommandModel.getSmartDeviceCommandId());//CommandId
                        BinaryReader.writeUInt32(os, sqLiteDeviceCommandModel.getSmartDeviceTypeCommandId());//TypeCommandId
                        os.write(sqLiteDeviceCommandModel.getIsSuccess() ? 1 : 0);//Status
                        BinaryReader.writeUInt32(os, sqLiteDeviceCommandModel.getExecutedAt());//ExecutedAt
                        // Value is sent only for commands whose SmartDeviceCommandId is 0 or less.
                        // For ids above 0, a null string is written instead.
                        BinaryReader.writeString(os, sqLiteDeviceCommandModel.getSmartDeviceCommandId() > 0 ? null : sqLiteDeviceCommandModel.getValue());//Value
                        BinaryReader.writeString(os, sqLiteDeviceCommandModel.getResult());//Result
                        BinaryReader.writeUInt32(os, sqLiteDeviceCommandModel.getModifiedByUserId());//ModifiedByAPPUserId
                    }
                    // Binary upload task. Its handlers reach the sent command through the
                    // sqLiteDeviceCommandModel field.
                    HttpTaskAsync httpTaskAsync = new HttpTaskAsync(null, new HttpModelDeviceDataBinaryUploadTask() {
                        @Override
                        public Context getContext() {
                            return context;
                        }

                        @Override
                        protected void onSuccess(HttpModel httpModel) {
                            if (context != null) {
                                if (sqLiteDeviceCommandModel != null) {
                                    MyBugfender.Log.d(TAG, "Uploaded Success RemoteCommand Status ID :" + sqLiteDeviceCommandModel.getId() + " MacAddress : " + Utils.getMacFormat(sqLiteDeviceCommandModel.getMacAddress()));
                                    // The sent command row is deleted on any HTTP success. Unlike
                                    // the log upload, the response body is not inspected here.
                                    sqLiteDeviceCommandModel.delete(context);
                                }
                                // More executed commands restart the cycle on the same lock.
                                // Otherwise the binary success helper receives the lock and ends
                                // the chain.
                                if (isRemoteCommandsExecutedStatusAvailableForUpload()) {
                                    uploadRemoteCommandsStatusDataRepeat(lock, wsBinaryCallback);
                                } else {
                                    CallbackUtils.onBinaryCallbackSuccess(lock, wsBinaryCallback, httpModel);
                                }
                            } else {
                                CallbackUtils.onCallbackFailure(lock, wsBinaryCallback, "Context is Null", 0, new Exception("Context is Null"));
                            }
                        }

                        @Override
                        protected void onFailure(HttpModel httpModel) {
                            // The reason is the exception message when there is one. statusCode
                            // stays 0 when no model arrives.
                            String reason = "";
                            int statusCode = 0;
                            Exception e = null;
                            if (httpModel != null) {
                                statusCode = httpModel.getStatusCode();
                                e = httpModel.getException();
                                if (httpModel.getException() != null) {
                                    reason = httpModel.getException().getMessage();
                                }
                            }
                            CallbackUtils.onCallbackFailure(lock, wsBinaryCallback, reason, statusCode, e);
                        }
                    });
                    httpTaskAsync.setConnectionTimeout((int) (SPreferences.getServerConnectionTimeout(context) * 1000L));
                    // Same uploader endpoint and query string as the data upload; only the body's
                    // type byte differs.
                    String url = BASE_URL + "Controllers/DataUploader.ashx?bdToken=" + BD_TOKEN + "&userName=" + Utils.getURLEncode(USERNAME) + "&sdkVersion=&appName=" + Utils.getURLEncode(AppInfoUtils.getAppName(context)) + "&appVersion=" + Utils.getURLEncode(AppInfoUtils.getAppVersion(context));
                    httpTaskAsync.executeFromThreadPool(url, os.toByteArray(), "application/octet-stream");
                }
                return;
            }
        } catch (Exception e) {
            // Exceptions while building or starting the request end the chain here, with the same
            // failure text as an empty queue.
            MyBugfender.Log.e(TAG, e);
        }
        //This Call If Data not available for upload or Upload data failed
        CallbackUtils.onCallbackFailure(lock, wsBinaryCallback, "Remote Commands Status not available for upload.", 0, new Exception("Remote Commands Status not available for upload."));
    }


    /**
     * clear data from storage
     *
     * @return boolean
     */
    public synchronized boolean clearDataFromStorage() {
        // Counts are taken before deleting, so the result covers only tables that had rows. With
        // readings only, it returns whether that delete succeeded; with both tables empty it
        // returns false even though both deletes ran.
        if (context != null) {
            try {
                boolean hasEventData = isEventDataAvailableForUpload();
                boolean hasImageData = isImageDataAvailableForUpload();
                boolean isEventDataDeleted = new SqLiteDeviceData().delete(context);
                boolean isImageDataDeleted = new SqLiteLocalImageModel().delete(context);
                if (hasEventData && hasImageData) {
                    return isEventDataDeleted && isImageDataDeleted;
                } else if (hasEventData) {
                    return isEventDataDeleted;
                } else if (hasImageData) {
                    return isImageDataDeleted;
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    /**
     * Cleaning Process It close the sqlite connection
     */
    public void onDestroy() {
        try {
            // The helper's static onDestroy is called, so its effect is not tied to this instance.
            SQLiteHelper.onDestroy();
            // With context cleared, later calls take their null-context paths and return false or
            // 0, or report a failure; a request in flight reports a failure when it returns, which
            // frees its lock.
            context = null;
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }
}
