package com.zendeto.androidlelibrary.connectivity;

import android.os.AsyncTask;

import com.zendeto.androidlelibrary.model.HttpModel;

import java.util.Map;

/**
 * Posts one request on a background thread and reports the outcome to its task on the main
 * thread: onSuccess for a 2xx status, onFailure otherwise. An instance runs once.
 */
public class HttpTaskAsync extends AsyncTask<Object, Void, HttpModel> {

    private static final String TAG = "HttpTaskAsync";

    private final HttpTaskSynchronized request;
    private final HttpModelTask task;

    /**
     * A request that sends the given extra headers (null for none) and reports to task.
     */
    public HttpTaskAsync(Map<String, String> headers, HttpModelTask task) {
        this.request = new HttpTaskSynchronized(headers);
        this.task = task;
    }

    /**
     * The connect and read timeout, in milliseconds.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        request.setConnectionTimeout(connectionTimeout);
    }

    /**
     * Starts the request on the shared thread pool, so it runs beside other tasks. The params
     * are those of HttpTaskSynchronized.doInBackground: the URL, then a byte[] body and its
     * content type, or a List of NameValuePair for a form.
     */
    public void executeFromThreadPool(Object... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected HttpModel doInBackground(Object... params) {
        return request.doInBackground(params);
    }

    @Override
    protected void onPostExecute(HttpModel httpModel) {
        if (task == null) {
            return;
        }
        if (httpModel.isSuccess()) {
            task.onSuccess(httpModel);
        } else {
            task.onFailure(httpModel);
        }
    }
}
