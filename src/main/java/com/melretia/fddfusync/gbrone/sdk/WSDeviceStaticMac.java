/*
 * Looks up a device by its static MAC in the background. getDeviceStaticMac posts the token, both
 * device MACs, a Wi-Fi MAC from Utils and the app name and version to the base url plus a fixed
 * path. setWhiteListDevicesResponse then parses a successful body into jsonObject, and
 * onPostExecute reports on the main thread through CallbackUtils. statusCode, exception and
 * jsonObject are written in doInBackground and read in onPostExecute, and since an AsyncTask runs
 * once, each instance serves one lookup; the semaphore is only handed to CallbackUtils with the
 * result.
 */
package com.melretia.fddfusync.gbrone.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringCallback;
import com.melretia.fddfusync.gbrone.sdk.utils.CallbackUtils;
import com.melretia.fddfusync.gbrone.utils.AppInfoUtils;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.zendeto.androidlelibrary.model.HttpModel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WSDeviceStaticMac extends AsyncTask<Object, Object, Boolean> {

    private static final String TAG = WSDeviceStaticMac.class.getName();
    private Context context = null;
    private Semaphore semaphore = null;
    private WSStringCallback wsStringCallback = null;
    private JSONObject jsonObject = null;
    // Only this is useful, ignore all others JSONObject and JSONArray

    private JSONArray jsonArrayWhiteList = null;
    private String bdToken = "";
    private String deviceMacAddress = "";
    private String deviceStaticMacAddress = "";
    private String url = "";
    private int statusCode = 0;
    private Exception exception = null;

    /**
     * Only stores the arguments; the request itself, including the Wi-Fi MAC and app info, is
     * built when the task runs.
     */
    public WSDeviceStaticMac(Context context, Semaphore semaphore, String url, String bdToken, String deviceMacAddress,
                             String deviceStaticMacAddress, WSStringCallback wsStringCallback) {
        this.context = context;
        this.semaphore = semaphore;
        this.wsStringCallback = wsStringCallback;
        this.bdToken = bdToken;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceStaticMacAddress = deviceStaticMacAddress;
        this.url = url;
    }

    /**
     * Since Honeycomb plain execute runs tasks one after another, so the thread pool executor lets
     * this request run beside other tasks; params are never read by doInBackground.
     */
    public void executeFromThreadPool(Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        HttpModel httpModel = getDeviceStaticMac();
        // A null model skips this block and setWhiteListDevicesResponse returns false with
        // statusCode 0 and no exception, so the failure callback gets an empty message.
        if (httpModel != null) {
            statusCode = httpModel.getStatusCode();
            exception = httpModel.getException();
            if (exception != null) {
                // An exception with no message is swapped for one carrying the response text, so
                // the failure callback still has something to show.
                if (TextUtils.isEmpty(exception.getMessage())) {
                    // handle empty exception
                    exception = new Exception(httpModel.getResponse());
                }
                return false;
            }
        }
        return setWhiteListDevicesResponse(httpModel);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The success model is built fresh with status 200 rather than passing on the HTTP model;
        // jsonObject is always set when success is true, so the fallback text shows only if its
        // string is empty.
        if (success) {
            HttpModel httpModel = new HttpModel();
            httpModel.setStatusCode(HttpURLConnection.HTTP_OK);
            String response = "Data not available";
            if (jsonObject != null && !TextUtils.isEmpty(jsonObject.toString())) {
                response = jsonObject.toString();
            }
            httpModel.setResponse(response);

            CallbackUtils.onStringCallbackSuccess(semaphore, wsStringCallback, httpModel);
        } else {
            String errorStr = exception == null ? "" : exception.getMessage();
            CallbackUtils.onCallbackFailure(semaphore, wsStringCallback, errorStr, statusCode, exception);
        }
    }

    private synchronized HttpModel getDeviceStaticMac() {
        HttpTaskSynchronized task = new HttpTaskSynchronized(null);
        task.setConnectionTimeout(45 * 1000);
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.BD_TOKEN, bdToken));
        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.DEVICE_MAC, deviceMacAddress));
        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.DEVICE_STATIC_MAC, deviceStaticMacAddress));
        // Taken from Utils with the context rather than from the caller.
        String gatewayMAC = Utils.getWIFIMacAddress(context);
        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.GATEWAY_MAC, gatewayMAC));
        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.APP_NAME, AppInfoUtils.getAppName(context)));
        nameValuePairs.add(new BasicNameValuePair(RQ_KEY.APP_VERSION, AppInfoUtils.getAppVersion(context)));

        // The path has no leading slash, so url must end with one: a base ending in '/' gives
        // base/controllers/mobileV2/info/getDeviceByStaticMac.
        String URL = url + getURL();
        // Logged before sending, with the token value masked.
        printNameValuePair(nameValuePairs);
        return task.doInBackground(URL, nameValuePairs, "");
    }

    /**
     * Builds a JSON object from the pairs, with bdToken shown as ***, and logs it; a repeated name
     * keeps only its last value and a null list logs {}. Any error is logged and swallowed so
     * logging never blocks the request.
     */
    public static void printNameValuePair(List<NameValuePair> nameValuePair) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (nameValuePair != null) {
                for (NameValuePair keyValuePair : nameValuePair) {
                    // keep the auth token out of the remote log
                    String value = RQ_KEY.BD_TOKEN.equals(keyValuePair.getName()) ? "***" : keyValuePair.getValue();
                    jsonObject.put(keyValuePair.getName(), value);
                }
            }
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                MyBugfender.Log.d(TAG, "Request Parameters : " + jsonObject.toString(), 2);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Returns true only for a successful model whose non-empty body parses as a JSON object,
     * leaving that object in jsonObject; a success with an empty body, a failed model (its
     * exception copied) or a parse error all return false.
     */
    private synchronized boolean setWhiteListDevicesResponse(HttpModel httpModel) {
        if (httpModel != null) {
            try {
                if (httpModel.isSuccess()) {
                    if (!TextUtils.isEmpty(httpModel.getResponse())) {
                        jsonObject = new JSONObject(httpModel.getResponse());
                        return true;
                    }
                } else {
                    exception = httpModel.getException();
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        return false;
    }

    public static String getURL() {
        return "controllers/mobileV2/info/getDeviceByStaticMac";
    }

    /**
     * Request parameter names; the last three start with a capital letter and go to the server
     * exactly as written.
     */
    private static final class RQ_KEY {
        public static final String BD_TOKEN = "bdToken";
        public static final String DEVICE_MAC = "deviceMac";
        public static final String DEVICE_STATIC_MAC = "deviceStaticMac";

        public static final String GATEWAY_MAC = "GatewayMac";
        public static final String APP_NAME = "AppName";
        public static final String APP_VERSION = "AppVersion";

    }
}
