package com.zendeto.androidlelibrary.connectivity;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.model.HttpModel;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Posts one request and waits for the answer on the calling thread, so it must not run on the
 * main thread.
 */
public class HttpTaskSynchronized {

    private static final String TAG = "HttpTaskSynchronized";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    private final Map<String, String> headers;
    private int connectionTimeout = 30 * 1000;

    /**
     * A task that sends the given extra request headers; null for none.
     */
    public HttpTaskSynchronized(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * The connect and read timeout, in milliseconds.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Posts to params[0], the URL. params[1] is the body: a byte[] sent as it is with the content
     * type params[2], or a List of NameValuePair sent as a URL-encoded form. Returns the URL, the
     * status code and the body text; a request that fails before an answer has status 0 and the
     * exception.
     */
    @SuppressWarnings("unchecked")
    public HttpModel doInBackground(Object... params) {
        HttpModel httpModel = new HttpModel();
        HttpURLConnection connection = null;
        try {
            String url = (String) params[0];
            httpModel.setUrl(url);
            byte[] body;
            String contentType = params.length > 2 ? (String) params[2] : null;
            if (params[1] instanceof byte[]) {
                body = (byte[]) params[1];
            } else {
                body = encodeForm((List<NameValuePair>) params[1]);
                contentType = FORM_CONTENT_TYPE;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(connectionTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (contentType != null && !contentType.isEmpty()) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int statusCode = connection.getResponseCode();
            httpModel.setStatusCode(statusCode);
            try (InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                httpModel.setResponse(in == null ? "" : Utils.readStringFromStream(in));
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            httpModel.setStatusCode(0);
            httpModel.setException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpModel;
    }

    private static byte[] encodeForm(List<NameValuePair> form) {
        StringBuilder text = new StringBuilder();
        if (form != null) {
            for (NameValuePair pair : form) {
                if (text.length() > 0) {
                    text.append('&');
                }
                text.append(Utils.getURLEncode(pair.getName())).append('=').append(Utils.getURLEncode(pair.getValue()));
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
