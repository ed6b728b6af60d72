package com.brivibex.elstat.sdk.api;

/**
 * Gets the result of NexoLiteSdk.updateMetadataAsync.
 */
public interface UpdateNexoCoolerMetadataListener extends NexoErrorListener {
    /** Called when the cloud kept the metadata. */
    void onUpdateSuccessful();
}
