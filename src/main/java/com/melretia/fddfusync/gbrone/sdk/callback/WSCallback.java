/*
 * Shared failure hook carrying a message, status code and exception.
 */
package com.melretia.fddfusync.gbrone.sdk.callback;

public interface WSCallback {
    void onFailure(String message, int statusCode, Exception exception);
}
