/*
 * Starts one ReplacementServer for the whole class with two routes, and drives the library's HTTP
 * code at it. The tests use HttpTaskAsync with a binary upload task, and ApiClient with a Retrofit
 * service declared here. The routes store what they receive in static AtomicReferences, which the
 * tests read after polling. The callbacks assert that they run on the main looper, and waitFor
 * keeps idling that looper so that results posted from other threads get delivered.
 */
package com.zendeto.androidlelibrary.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.networkUtils.ApiCallback;
import com.zendeto.androidlelibrary.networkUtils.ApiClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import stubs.server.ReplacementServer;

/**
 * The HTTP tasks and ApiClient against the replacement server, reached through the app's fixed
 * host names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpTaskTest {

    private static ReplacementServer server;
    private static final AtomicReference<byte[]> uploaded = new AtomicReference<>();
    private static final AtomicReference<String> uploadedType = new AtomicReference<>();
    /**
     * Holds the READ_TIMEOUT header from the last status request.
     */
    private static final AtomicReference<String> timeoutHeader = new AtomicReference<>();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A Retrofit service shaped like the app's status uploads. */
    public interface StatusApi {
        @FormUrlEncoded
        @POST("api/v1/status")
        Observable<Response<ResponseBody>> send(@HeaderMap Map<String, String> headers, @FieldMap Map<String, String> form);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.start()
                // stores the body; a body starting with 0xFF is refused
                .route("testing.example", "/controllers/datauploader.ashx", exchange -> {
                    byte[] body = ReplacementServer.body(exchange);
                    uploaded.set(body);
                    uploadedType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
                    ReplacementServer.sendJson(exchange, body[0] == (byte) 0xFF ? 500 : 200, "{}");
                })
                // 401 without a token, else the user's name back
                .route("vh-server.example", "/api/v1/status", exchange -> {
                    Map<String, String> form = ReplacementServer.form(
                            new String(ReplacementServer.body(exchange), StandardCharsets.UTF_8));
                    timeoutHeader.set(exchange.getRequestHeaders().getFirst("READ_TIMEOUT"));
                    // Only SToken "token-1" is accepted, and the reply echoes UserName; for
                    // example, "tech" gives {"user":"tech"}.
                    boolean known = "token-1".equals(form.get("SToken"));
                    ReplacementServer.sendJson(exchange, known ? 200 : 401, "{\"user\":\"" + form.get("UserName") + "\"}");
                });
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static void waitFor(AtomicReference<?> result) throws InterruptedException {
        // There are at most 200 rounds of 50 ms, so a result has up to 10 seconds to arrive, and
        // each round runs the tasks posted to the main looper.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer within 10 s", result.get());
    }

    /** Posts body as a binary upload; the answer is what onSuccess (true) or onFailure got. */
    private Map.Entry<Boolean, HttpModel> upload(byte[] body) throws InterruptedException {
        AtomicReference<Map.Entry<Boolean, HttpModel>> outcome = new AtomicReference<>();
        HttpTaskAsync task = new HttpTaskAsync(null, new HttpModelDeviceDataBinaryUploadTask() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            protected void onSuccess(HttpModel httpModel) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                // The entry records which callback ran, true for onSuccess, together with its
                // HttpModel.
                outcome.set(Map.entry(true, httpModel));
            }

            @Override
            protected void onFailure(HttpModel httpModel) {
                outcome.set(Map.entry(false, httpModel));
            }
        });
        task.setConnectionTimeout(60 * 1000);
        // The route ignores the query string and records only the body and its Content-Type.
        task.executeFromThreadPool("https://testing.example/Controllers/DataUploader.ashx?bdToken=T&userName=Device_Upload",
                body, "application/octet-stream");
        waitFor(outcome);
        return outcome.get();
    }

    @Test
    public void binaryUploadReportsSuccessOnlyFor2xx() throws Exception {
        byte[] record = {0x01, 0x02, 0x03, 0x01, 0x7F};
        Map.Entry<Boolean, HttpModel> accepted = upload(record);
        assertTrue(accepted.getKey());
        assertEquals(200, accepted.getValue().getStatusCode());
        // The server received exactly the bytes and the content type that were passed to
        // executeFromThreadPool.
        assertArrayEquals(record, uploaded.get());
        assertEquals("application/octet-stream", uploadedType.get());

        // A single 0xFF byte makes the route answer 500, which goes to onFailure and still carries
        // the status code.
        Map.Entry<Boolean, HttpModel> refused = upload(new byte[]{(byte) 0xFF});
        assertFalse(refused.getKey());
        assertEquals(500, refused.getValue().getStatusCode());
    }

    @Test
    public void apiClientDeliversEveryStatusOnTheMainThread() throws Exception {
        ApiClient client = ApiClient.getInstance(context);
        client.create("https://vh-server.example/");
        StatusApi api = client.createService(StatusApi.class);
        // Of the three values, only the second is 90000, and that is the READ_TIMEOUT the server
        // sees.
        Map<String, String> headers = client.getTimeoutHeader(120 * 1000, 90 * 1000, 120 * 1000);

        AtomicReference<Response<ResponseBody>> ok = new AtomicReference<>();
        AtomicReference<Response<ResponseBody>> refused = new AtomicReference<>();
        // Both requests are in flight together; the 401 must come back through onResponse, because
        // onError fails the test.
        client.addObserver(api.send(headers, Map.of("SToken", "token-1", "UserName", "tech")), callback(ok));
        client.addObserver(api.send(headers, Map.of("SToken", "old", "UserName", "tech")), callback(refused));
        waitFor(ok);
        waitFor(refused);

        assertEquals(200, ok.get().code());
        assertEquals("{\"user\":\"tech\"}", ok.get().body().string());
        assertEquals(401, refused.get().code());
        assertEquals("90000", timeoutHeader.get());
    }

    private static ApiCallback<ResponseBody> callback(AtomicReference<Response<ResponseBody>> result) {
        return new ApiCallback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result.set(response);
            }

            @Override
            public void onError(Throwable e) {
                // Any transport error fails the test by throwing an AssertionError.
                throw new AssertionError(e);
            }

            @Override
            public void onComplete() {
            }
        };
    }
}
