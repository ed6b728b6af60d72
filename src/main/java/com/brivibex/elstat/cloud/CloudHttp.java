/*
 * Sends one HTTP request to the cloud and returns its parsed JSON body. It opens the configured
 * base URL plus the path, sets timeouts and headers, writes the body as UTF-8 JSON when one is
 * given, and reads whichever stream matches the status. A 2xx status returns the tree. Any other
 * status becomes a RequestError whose type comes from the body's "error" field. I/O failures
 * become INTERNET_CONNECTION, and once a connection exists it is disconnected in every case.
 */
package com.brivibex.elstat.cloud;

import com.brivibex.elstat.core.JsonMapperProvider;
import com.brivibex.elstat.model.cloud.BearerToken;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;
import com.bugfender.sdk.MyBugfender;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One JSON request to the Nexo cloud at LiteSdkConfig.CLOUD_URL. Answers that are not 2xx carry
 * {"error": "<RequestError.ErrorType name>"} and become a RequestError of that type.
 */
final class CloudHttp {
    private static final String TAG = "CloudHttp";
    /**
     * Applied separately to connecting and to each wait for data while reading.
     */
    private static final int TIMEOUT_MS = 15000;

    private CloudHttp() {
    }

    /**
     * A null token, as at sign-in, sends no Authorization header; a null body sends no body or
     * Content-Type. The result is null when the answer body is absent, empty or not JSON.
     */
    static JsonNode call(String method, String path, BearerToken token, NexoDeviceType clientType, Object body) throws RequestError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(LiteSdkConfig.CLOUD_URL + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Client-Type", String.valueOf(clientType));
            if (token != null) {
                connection.setRequestProperty("Authorization", token.toHeaderValue());
            }
            if (body != null) {
                // Serialization runs inside the try, and a Jackson failure is an IOException, so
                // it also surfaces as INTERNET_CONNECTION.
                byte[] bytes = JsonMapperProvider.getJsonMapper().writeValueAsBytes(body);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and up, so their body is taken from the
            // error stream, which may be null; readJson turns null into a null answer.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JsonNode answer = readJson(in);
            MyBugfender.Log.d(TAG, method + " " + path + " -> " + status);
            if (status >= 200 && status < 300) {
                return answer;
            }
            // For example, a 404 with {"error":"ACCOUNT_UNKNOWN"} becomes ACCOUNT_UNKNOWN with the
            // message "GET api/v1/... answered 404"; 3xx statuses also end here.
            throw new RequestError(errorTypeOf(answer), method + " " + path + " answered " + status);
        } catch (IOException e) {
            throw new RequestError(RequestError.ErrorType.INTERNET_CONNECTION, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static JsonNode readJson(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        if (bytes.size() == 0) {
            return null;
        }
        try {
            return JsonMapperProvider.getJsonMapper().readTree(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static RequestError.ErrorType errorTypeOf(JsonNode answer) {
        if (answer != null && answer.hasNonNull("error")) {
            try {
                // valueOf needs the exact constant name, so an unknown name or a non-text value
                // such as 5 (read as "5") falls through to SERVER_ERROR.
                return RequestError.ErrorType.valueOf(answer.get("error").asText());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return RequestError.ErrorType.SERVER_ERROR;
    }
}
