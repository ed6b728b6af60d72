/*
 * Upload failure hook, passing the record's UploadStatusModel with message, status code and
 * exception.
 */
package com.melretia.fddfusync.gbrone.sdk.callback;

import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;

public interface WSUploadFailCallback {
    void onFailure(UploadStatusModel uploadStatusModel, String message, int statusCode, Exception exception);
}
