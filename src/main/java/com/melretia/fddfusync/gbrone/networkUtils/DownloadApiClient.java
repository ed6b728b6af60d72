/*
 * Keeps one shared Retrofit setup whose OkHttp client lets each request override its connect, read
 * and write timeouts through three custom headers. Callers get the singleton, call create with a
 * base URL, and then get endpoint proxies from createService. getTimeoutHeader builds the header
 * map that timeoutInterceptor later reads back. addObserver runs an Rx call off the main thread
 * and hands its events to an ApiCallback on the Android main thread.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

import android.content.Context;
import android.text.TextUtils;

import com.zendeto.androidlelibrary.networkUtils.ApiCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Header names shared by getTimeoutHeader, which writes them, and timeoutInterceptor, which
     * reads them back.
     */
    private static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String READ_TIMEOUT = "READ_TIMEOUT";
    private static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";

    private String baseUrl = null;
    private String baseUrl2 = null;

    private Retrofit retrofit = null;

    private static DownloadApiClient apiClient;
    private static Context mContext;

    private DownloadApiClient() {
    }

    /**
     * Every call replaces the stored context, even when the instance already exists; only the
     * first call constructs the instance.
     */
    public static DownloadApiClient getInstance(Context context) {
        mContext = context;
        if (apiClient == null) {
            synchronized (DownloadApiClient.class) {
                if (apiClient == null) {
                    apiClient = new DownloadApiClient();
                }
            }
        }
        return apiClient;
    }

    /**
     * Reuses the current Retrofit when no base URL was stored yet or the new one matches it
     * ignoring case, and builds one only if none exists; any other URL discards and rebuilds it.
     * For example, repeating the same URL in different letter case keeps the existing instance.
     */
    public void create(String baseUrl) {
        if (this.isBaseUrlEqual(this.baseUrl, baseUrl)) {
            if (retrofit == null) {
                this.baseUrl = baseUrl;
                Retrofit.Builder retrofitBuilder = getBuilder(baseUrl);
                retrofit = retrofitBuilder.build();
            }
        } else {
            retrofit = null;
            this.baseUrl = baseUrl;
            Retrofit.Builder retrofitBuilder = getBuilder(baseUrl);
            retrofit = retrofitBuilder.build();
        }
    }

    private boolean isBaseUrlEqual(String previous, String current) {
        return previous == null || previous.equalsIgnoreCase(current);
    }

    private Retrofit.Builder getBuilder(String baseUrl) {
        Request request = new Request.Builder().url(baseUrl).build();
        OkHttpClient client = getClient(null);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    /**
     * The certificate pinner is applied only when one is given, while timeoutInterceptor is always
     * installed.
     */
    private OkHttpClient getClient(CertificatePinner certificatePinner) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(timeoutInterceptor);
        if (certificatePinner != null) {
            client.certificatePinner(certificatePinner);
        }

        return client.build();
    }

    /**
     * Requires create to have run first, since retrofit is null until then and this call would
     * throw NullPointerException.
     */
    public <K> K createService(Class<K> service) {
        return retrofit.create(service);
    }

    public RequestBody createStringPart(String string) {
        return RequestBody.create(MultipartBody.FORM, string);
    }

    public MultipartBody.Part createFilePart(String formId, MediaType mediaType, File file) {
        RequestBody requestBody = RequestBody.create(mediaType, file);
        return MultipartBody.Part.createFormData(formId, file.getName(), requestBody);
    }

    public <K> void addObserver(Observable<Response<K>> observable,
                                final ApiCallback apiCallback) {
        // Work runs on the IO scheduler and callbacks fire on the main thread. A Response of any
        // HTTP status arrives through onNext, while transport failures arrive through onError. A
        // null callback turns every event into a no-op.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<K>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<K> response) {
                        if (apiCallback != null) {
                            apiCallback.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (apiCallback != null) {
                            apiCallback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (apiCallback != null) {
                            apiCallback.onComplete();
                        }
                    }
                });
    }

    // Applies per-request timeouts passed in the custom timeout headers
    private Interceptor timeoutInterceptor = new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            int connectTm = chain.connectTimeoutMillis();
            int readTm = chain.readTimeoutMillis();
            int writeTm = chain.writeTimeoutMillis();

            String connectNew = request.header(CONNECT_TIMEOUT);
            String readNew = request.header(READ_TIMEOUT);
            String writeNew = request.header(WRITE_TIMEOUT);

            // An absent or empty header keeps the client's own timeout, and a non-numeric value
            // makes Integer.valueOf throw NumberFormatException. For example, a READ_TIMEOUT of
            // 30000 with no other header set changes only the read timeout, to 30000 ms.
            int connectNewI = TextUtils.isEmpty(connectNew) ? connectTm : Integer.valueOf(connectNew);
            int readNewI = TextUtils.isEmpty(readNew) ? readTm : Integer.valueOf(readNew);
            int writeNewI = TextUtils.isEmpty(writeNew) ? writeTm : Integer.valueOf(writeNew);

            return chain.withConnectTimeout(connectNewI, TimeUnit.MILLISECONDS)
                    .withReadTimeout(readNewI, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(writeNewI, TimeUnit.MILLISECONDS)
                    .proceed(request);
        }
    };

    /**
     * Values are written as decimal strings that the interceptor parses as int milliseconds, so
     * each must fit in an int. For example, getTimeoutHeader(5000, 30000, 30000) gives a 5000 ms
     * connect timeout and 30000 ms read and write timeouts.
     */
    public Map<String, String> getTimeoutHeader(long connectTimeout,
                                                long readTimeout,
                                                long writeTimeout) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONNECT_TIMEOUT, String.valueOf(connectTimeout));
        headers.put(READ_TIMEOUT, String.valueOf(readTimeout));
        headers.put(WRITE_TIMEOUT, String.valueOf(writeTimeout));
        return headers;
    }

}
