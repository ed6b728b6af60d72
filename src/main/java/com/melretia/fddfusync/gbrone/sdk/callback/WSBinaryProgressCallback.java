package com.melretia.fddfusync.gbrone.sdk.callback;

public interface WSBinaryProgressCallback extends WSBinaryCallback {

    /**
     * Reports the byte count so far together with the target file path.
     */
    void onProgress(long totalByte, String filePath);
}
