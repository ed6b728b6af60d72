package com.brivibex.elstat.sdk.api;

/**
 * Gets the progress and result of NexoLiteSdk.syncDeviceAsync.
 */
public interface NexoSyncListener extends NexoErrorListener {
    /** Progress of the download from the controller sn, from 0 to 1. */
    void onCoolerProgress(String sn, float progress);

    /** The download finished; json holds the controller's data, or is null if it could not be written. */
    void onSuccess(String sn, String json);
}
