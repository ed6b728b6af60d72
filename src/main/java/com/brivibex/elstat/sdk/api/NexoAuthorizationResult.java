package com.brivibex.elstat.sdk.api;

/**
 * Result of NexoLiteSdk.authorize.
 */
public class NexoAuthorizationResult {
    private final boolean authorized;
    private final NexoError error;

    public NexoAuthorizationResult(boolean authorized, NexoError error) {
        this.authorized = authorized;
        this.error = error;
    }

    /** True when the SDK signed in and has every permission it needs. */
    public boolean isAuthorized() {
        return authorized;
    }

    /** Why authorization failed, or null. */
    public NexoError getError() {
        return error;
    }
}
