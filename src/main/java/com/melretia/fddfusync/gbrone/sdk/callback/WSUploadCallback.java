package com.melretia.fddfusync.gbrone.sdk.callback;

import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;
import com.zendeto.androidlelibrary.model.HttpModel;

/**
 * Use this callback class for upload (success and error case)
 */
public interface WSUploadCallback extends WSUploadFailCallback {
    void onSuccess(UploadStatusModel uploadStatusModel, HttpModel httpModel);

    /**
     * Carries the count of records left to upload, the MAC address of the record being uploaded
     * and a status message.
     */
    void onProgress(long left, String macAddress, String message);

    void onAllDataUploaded();
}
