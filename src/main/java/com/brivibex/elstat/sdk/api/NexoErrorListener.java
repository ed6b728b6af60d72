package com.brivibex.elstat.sdk.api;

/**
 * Gets the error of an asynchronous SDK call, on the main thread.
 */
public interface NexoErrorListener {
    /** Called when the call failed; sn is the controller's serial, or null when no device is involved. */
    void onError(String sn, NexoError error);
}
