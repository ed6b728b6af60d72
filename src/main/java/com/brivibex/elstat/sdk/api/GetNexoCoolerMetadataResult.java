package com.brivibex.elstat.sdk.api;

import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;

/**
 * Result of NexoLiteSdk.getMetadata.
 */
public class GetNexoCoolerMetadataResult {
    private final NexoCoolerMetadata metadata;
    private final NexoError error;

    public GetNexoCoolerMetadataResult(NexoCoolerMetadata metadata, NexoError error) {
        this.metadata = metadata;
        this.error = error;
    }

    /** The store's cooler metadata, or null on error. */
    public NexoCoolerMetadata getMetadata() {
        return metadata;
    }

    /** Why the read failed, or null. */
    public NexoError getError() {
        return error;
    }
}
