package com.zendeto.androidlelibrary.networkUtils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one Retrofit instance, with Gson and RxJava2 adapters, bound to the most recent base
 * URL. Each request may carry its own timeouts in the headers getTimeoutHeader makes.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";

    private static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String READ_TIMEOUT = "READ_TIMEOUT";
    private static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";

    private static ApiClient apiClient;

    private String baseUrl = null;
    private Retrofit retrofit = null;

    private ApiClient() {
    }

    /**
     * The one instance, made on first use.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        return apiClient;
    }

    /**
     * Binds Retrofit to the base URL, which ends in "/". The same URL (case-insensitive) keeps
     * the instance; another one builds a new instance, and services made earlier keep the old
     * URL.
     */
    public synchronized void create(String baseUrl) {
        if (retrofit != null && this.baseUrl != null && this.baseUrl.equalsIgnoreCase(baseUrl)) {
            return;
        }
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(timeoutInterceptor)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * A service of the given Retrofit interface on the current base URL; create must have run.
     */
    public synchronized <S> S createService(Class<S> service) {
        return retrofit.create(service);
    }

    /**
     * Runs the request on the io scheduler and gives its outcome to the callback on the main
     * thread. A null callback drops the outcome.
     */
    public <T> void addObserver(Observable<Response<T>> observable, final ApiCallback<T> apiCallback) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<T>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<T> response) {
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

    /**
     * Headers that set this request's connect, read and write timeouts, in milliseconds.
     */
    public Map<String, String> getTimeoutHeader(long connectTimeout, long readTimeout, long writeTimeout) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONNECT_TIMEOUT, String.valueOf(connectTimeout));
        headers.put(READ_TIMEOUT, String.valueOf(readTimeout));
        headers.put(WRITE_TIMEOUT, String.valueOf(writeTimeout));
        return headers;
    }

    // Applies the timeouts named in the request's headers; a missing header keeps the default.
    private final Interceptor timeoutInterceptor = new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            int connect = timeout(request.header(CONNECT_TIMEOUT), chain.connectTimeoutMillis());
            int read = timeout(request.header(READ_TIMEOUT), chain.readTimeoutMillis());
            int write = timeout(request.header(WRITE_TIMEOUT), chain.writeTimeoutMillis());
            return chain.withConnectTimeout(connect, TimeUnit.MILLISECONDS)
                    .withReadTimeout(read, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(write, TimeUnit.MILLISECONDS)
                    .proceed(request);
        }
    };

    private static int timeout(String header, int defaultMillis) {
        return TextUtils.isEmpty(header) ? defaultMillis : Integer.parseInt(header);
    }
}
