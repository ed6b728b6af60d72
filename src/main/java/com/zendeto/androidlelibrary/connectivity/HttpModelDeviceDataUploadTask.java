package com.zendeto.androidlelibrary.connectivity;

/**
 * Receives the outcome of a form upload that HttpTaskAsync posts; the server's answer is JSON
 * text in the HttpModel's response.
 */
public abstract class HttpModelDeviceDataUploadTask extends HttpModelTask {
}
