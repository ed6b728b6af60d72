package com.melretia.fddfusync.gbrone.sdk.callback;

import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;
import com.zendeto.androidlelibrary.model.HttpModel;

/**
 * Use this callback class for upload (success and error case)
 */
public interface WSUploadCallback extends WSUploadFailCallback {
    void onSuccess(UploadStatusModel uploadStatusModel, HttpModel httpModel);

    /**
     * Keyed by device serial and MAC so that several devices can report progress through one
     * callback.
     */
    void onProgress(long progress, String deviceSerial, String macAddress);

    void onAllDataUploaded();
}
