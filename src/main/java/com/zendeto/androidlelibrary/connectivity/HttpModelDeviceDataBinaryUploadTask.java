package com.zendeto.androidlelibrary.connectivity;

/**
 * Receives the outcome of a binary upload (device records or an image) that HttpTaskAsync posts.
 */
public abstract class HttpModelDeviceDataBinaryUploadTask extends HttpModelTask {
}
