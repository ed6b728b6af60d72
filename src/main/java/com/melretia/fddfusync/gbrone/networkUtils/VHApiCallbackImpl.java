/*
 * Wraps the endpoint calls declared in VHApiInterface so that each result lands in an HttpModel
 * holding the URL, status code, response text or caught exception. The constructor points
 * ApiClient at a base URL. The blocking methods then wait on call.execute(), so they must run off
 * the Android main thread. The two fault-status methods hand an Observable to addObserver, return
 * at once and leave results to the ApiCallback. downloadFile streams a body to disk through
 * writeResponseBodyToDisk and reports progress to a ProgressStatus.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

import android.content.Context;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.networkUtils.ApiCallback;
import com.zendeto.androidlelibrary.networkUtils.ApiClient;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class VHApiCallbackImpl {
    private static final String TAG = "VHApiCallbackImpl";

    private ApiClient apiClient;

    public VHApiCallbackImpl(String baseURL, Context context) {
        apiClient = ApiClient.getInstance(context);
        apiClient.create(baseURL);
    }

    public HttpModel callLogin(String baseUrl, Map<String, Object> params) {
        HttpModel httpModel = new HttpModel();
        // The URL built here is only recorded in the result; the request itself comes from the
        // path on VHApiInterface.login, and baseUrl is never passed to it.
        String api = baseUrl + AzureAPI.URL.LOGIN_URL;
        httpModel.setUrl(api);

        try {
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            // 120 * 1000 = 120000 is passed for each of the connect, read and write timeouts.
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Call<ResponseBody> call = service.login(headers, params);
            Response<ResponseBody> response = call.execute();
            // The status code is recorded for every HTTP response, but body text is kept only for
            // 2xx replies that have a body; string() reads the whole body into memory and closes
            // it. Any Exception, including network failures, is stored instead of thrown, so
            // callers must check the exception as well as the code.
            httpModel.setStatusCode(response.code());

            if (response.isSuccessful()) {
                if (response.body() != null) {
                    String result = response.body().string();
                    httpModel.setResponse(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }
        return httpModel;
    }

    /**
     * Same blocking flow as callLogin, for the configuration endpoint.
     */
    public HttpModel callGetConfiguration(String baseURL, Map<String, String> params) {
        HttpModel httpModel = new HttpModel();
        String api = baseURL + AzureAPI.URL.GET_CONFIGURATION_URL;
        httpModel.setUrl(api);

        try {
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Call<ResponseBody> call = service.getConfiguration(headers, params);
            Response<ResponseBody> response = call.execute();
            httpModel.setStatusCode(response.code());

            if (response.isSuccessful()) {
                if (response.body() != null) {
                    String result = response.body().string();
                    httpModel.setResponse(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }
        return httpModel;
    }

    /**
     * Same blocking flow as callLogin, except that versionCheck sends params as a request body
     * rather than as form fields.
     */
    public HttpModel callVersionCheck(String baseURL, Map<String, String> params) {
        HttpModel httpModel = new HttpModel();
        String api = baseURL + AzureAPI.URL.UPDATE_URL;
        httpModel.setUrl(api);

        try {
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Call<ResponseBody> call = service.versionCheck(headers, params);
            Response<ResponseBody> response = call.execute();
            httpModel.setStatusCode(response.code());

            if (response.isSuccessful()) {
                if (response.body() != null) {
                    String result = response.body().string();
                    httpModel.setResponse(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }
        return httpModel;
    }

    /**
     * Returns before the request completes. The HttpModel carries only the URL, plus an exception
     * if building or subscribing the call failed, and the server reply reaches apiCallback.
     */
    public HttpModel callAddFaultySerialStatus(String baseURL, Map<String, Object> params, ApiCallback<ResponseBody> apiCallback) {
        HttpModel httpModel = new HttpModel();
        String api = baseURL + AzureAPI.URL.ADD_FAULTY_DEFAULT_SERIAL_STATUS;
        httpModel.setUrl(api);
        try {
            MyBugfender.Log.i(TAG, "OKHttp ->> URL ->> " + httpModel.getUrl(), 3);
            // new JSONObject(params) serialises the map only for the log line; the request body is
            // the params map itself.
            MyBugfender.Log.i(TAG, "OKHttp ->> Request ->> " + new JSONObject(params).toString(), 3);

            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Observable<Response<ResponseBody>> observable = service.addFaultyDefaultSerialStatus(headers, params);
            apiClient.addObserver(observable, apiCallback);
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }
        return httpModel;
    }

    /**
     * Same asynchronous flow as callAddFaultySerialStatus, for the deep-sleep status endpoint.
     */
    public HttpModel callAddFaultyDeviceDeepSleepStatus(String baseURL, Map<String, Object> params, ApiCallback<ResponseBody> apiCallback) {
        HttpModel httpModel = new HttpModel();
        String api = baseURL + AzureAPI.URL.ADD_FAULTY_DEVICE_DEEP_SLEEP_STATUS;
        httpModel.setUrl(api);
        try {
            MyBugfender.Log.i(TAG, "OKHttp ->> URL ->> " + httpModel.getUrl());
            MyBugfender.Log.i(TAG, "OKHttp ->> Request ->> " + new JSONObject(params).toString());
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Observable<Response<ResponseBody>> result = service.callAddFaultyDeviceDeepSleepStatus(headers, params);
            apiClient.addObserver(result, apiCallback);
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }
        return httpModel;
    }

    /**
     * Same blocking flow as callLogin, for the upgradeFiles endpoint.
     */
    public HttpModel callUpgradeFiles(String baseURL, Map<String, String> params) {
        HttpModel httpModel = new HttpModel();
        String api = baseURL + AzureAPI.URL.FW_DOWNLOAD;
        httpModel.setUrl(api);

        try {
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Call<ResponseBody> call = service.upgradeFiles(headers, params);
            Response<ResponseBody> response = call.execute();
            httpModel.setStatusCode(response.code());

            if (response.isSuccessful()) {
                if (response.body() != null) {
                    String result = response.body().string();
                    httpModel.setResponse(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpModel.setException(e);
        }

        return httpModel;
    }

    /**
     * Returns true only when the body of a 200 reply is fully written to filePath. Other codes, a
     * null body, or a directory that cannot be created all end in false: the IOException thrown
     * for the directory is caught while mFile is still null. Only IOException is caught, so
     * runtime exceptions reach the caller.
     */
    public boolean downloadFile(String url, String filePath, ProgressStatus progressStatus) {
        File mFile = null;
        try {
            VHApiInterface service = apiClient.createService(VHApiInterface.class);
            Map<String, String> headers = apiClient.getTimeoutHeader(120 * 1000, 120 * 1000, 120 * 1000);
            Call<ResponseBody> call = service.downloadFirmware(headers, url);
            Response<ResponseBody> response = call.execute();
            if (response.code() == 200) {
                if (response.body() == null) {
                    return false;
                }
                if (!this.createRootDir(filePath)) {
                    throw new IOException("Unable to create root directory");
                }
                if (response.body() != null) {
                    mFile = new File(filePath);
                    return writeResponseBodyToDisk(response.body(), mFile, progressStatus);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mFile != null && mFile.exists();
    }

    private boolean writeResponseBodyToDisk(ResponseBody body, File file, ProgressStatus progressStatus) {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4096-byte chunks. For example, reads of 4096, 4096 and 100 bytes leave
                // fileSizeDownloaded at 8292.
                byte[] fileReader = new byte[4096];

                // contentLength() is -1 when the length is unknown, which is why the progress text
                // drops the total whenever fileSize is not positive.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);

                    // read returns -1 only at end of stream; a smaller positive count is a partial
                    // chunk, which is why write uses read as the length.
                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                    if (progressStatus != null) {
                        if (fileSize > 0) {
                            progressStatus.onProgress("File Downloaded " + fileSizeDownloaded + " of " + fileSize);
                        } else {
                            progressStatus.onProgress("File Downloaded " + fileSizeDownloaded);
                        }
                    }
                    MyBugfender.Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize, 4);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates any missing parent directories of the target path; returns true when they already
     * exist, otherwise the result of mkdirs.
     */
    private boolean createRootDir(String downloadedFile) {
        File file = new File(downloadedFile);
        if (!(file.getParentFile().exists())) {
            return file.getParentFile().mkdirs();
        }

        return true;
    }
}
