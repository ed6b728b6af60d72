package com.melretia.fddfusync.gbrone.sdk.callback;

public interface WSBinaryProgressCallback extends WSBinaryCallback {

    /**
     * Reports the count of records left to upload together with a status message.
     */
    void onProgress(long left, String message);
}
