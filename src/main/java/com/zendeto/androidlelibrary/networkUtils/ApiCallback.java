package com.zendeto.androidlelibrary.networkUtils;

import retrofit2.Response;

/**
 * Receives the outcome of a request that ApiClient.addObserver runs, on the main thread.
 */
public interface ApiCallback<T> {

    /** The server answered, with any status code. */
    void onResponse(Response<T> response);

    /** The request failed before an answer arrived. */
    void onError(Throwable e);

    /** The request is over, after onResponse. */
    void onComplete();
}
