/*
 * Receives download progress as a readable text message.
 */
package com.melretia.fddfusync.gbrone.networkUtils;

public interface ProgressStatus {
    void onProgress(String progress);
}
