package com.brivibex.elstat.sdk.api;

import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;

/**
 * Gets the result of NexoLiteSdk.getMetadataAsync.
 */
public interface NexoCoolerMetadataListener extends NexoErrorListener {
    /** Called with the store's cooler metadata. */
    void onNexoCoolerMetadataReceived(NexoCoolerMetadata metadata);
}
