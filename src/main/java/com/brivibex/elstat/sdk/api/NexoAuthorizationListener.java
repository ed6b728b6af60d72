package com.brivibex.elstat.sdk.api;

/**
 * Gets the result of NexoLiteSdk.authorizeAsync.
 */
public interface NexoAuthorizationListener extends NexoErrorListener {
    /** Called when the SDK signed in and has every permission it needs. */
    void onAuthorizationSuccessful();
}
