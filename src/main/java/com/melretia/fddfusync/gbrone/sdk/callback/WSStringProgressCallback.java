package com.melretia.fddfusync.gbrone.sdk.callback;

public interface WSStringProgressCallback extends WSStringCallback {

    /**
     * Progress carries the count of records left to upload and a status message.
     */
    void onProgress(long left, String message);
}
