package com.melretia.fddfusync.gbrone.sdk.callback;

public interface WSStringProgressCallback extends WSStringCallback {

    /**
     * Progress carries the byte count and the request URL, not a file path.
     */
    void onProgress(long totalByte, String url);
}
