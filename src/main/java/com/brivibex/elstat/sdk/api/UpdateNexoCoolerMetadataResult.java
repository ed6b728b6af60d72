package com.brivibex.elstat.sdk.api;

/**
 * Result of NexoLiteSdk.updateMetadata.
 */
public class UpdateNexoCoolerMetadataResult {
    private final boolean updated;
    private final NexoError error;

    public UpdateNexoCoolerMetadataResult(boolean updated, NexoError error) {
        this.updated = updated;
        this.error = error;
    }

    /** True when the cloud kept the metadata. */
    public boolean isUpdated() {
        return updated;
    }

    /** Why the update failed, or null. */
    public NexoError getError() {
        return error;
    }
}
