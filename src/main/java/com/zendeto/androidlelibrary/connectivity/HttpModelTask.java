package com.zendeto.androidlelibrary.connectivity;

import android.content.Context;

import com.zendeto.androidlelibrary.model.HttpModel;

/**
 * What HttpTaskAsync reports a finished request to. onSuccess gets a 2xx answer; onFailure gets
 * any other status, or status 0 with the exception that stopped the request.
 */
public abstract class HttpModelTask {

    /** The context the request runs for. */
    public abstract Context getContext();

    /** The server answered with a 2xx status; the body is in getResponse. */
    protected abstract void onSuccess(HttpModel httpModel);

    /** The request failed: a non-2xx status, or an exception with status 0. */
    protected abstract void onFailure(HttpModel httpModel);
}
