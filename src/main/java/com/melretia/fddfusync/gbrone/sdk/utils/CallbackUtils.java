/*
 * Static helpers that finish an asynchronous web service call by first releasing an optional
 * semaphore and then passing the outcome to an optional callback. Every method is static
 * synchronized, so all five share the class lock. Only one completion runs at a time, and a slow
 * callback delays any other completion waiting to run.
 */
package com.melretia.fddfusync.gbrone.sdk.utils;

import com.melretia.fddfusync.gbrone.sdk.callback.WSBinaryCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSStringCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSUploadCallback;
import com.melretia.fddfusync.gbrone.sdk.callback.WSUploadFailCallback;
import com.melretia.fddfusync.gbrone.sdk.model.UploadStatusModel;
import com.zendeto.androidlelibrary.model.HttpModel;

import java.util.concurrent.Semaphore;

public class CallbackUtils {

    //StringCallback Success
    public static synchronized void onStringCallbackSuccess(Semaphore semaphore, WSStringCallback wsStringCallback, HttpModel result) {
        // The permit is returned before the callback runs, so a thread blocked on this semaphore
        // is freed even when the callback is null or throws.
        if (semaphore != null) {
            semaphore.release();
        }

        // A null callback is accepted; the result is then dropped once the permit is released.
        if(wsStringCallback!=null)
            wsStringCallback.onSuccess(result);
    }

    //BinaryCallback Success
    public static synchronized void onBinaryCallbackSuccess(Semaphore semaphore, WSBinaryCallback wsBinaryCallback, HttpModel result) {
        if (semaphore != null) {
            semaphore.release();
        }

        if(wsBinaryCallback!=null)
            wsBinaryCallback.onSuccess(result);
    }

    //Callback Failure
    public static synchronized void onCallbackFailure(Semaphore semaphore, WSCallback wsCallback, String Message,int StatusCode, Exception exception) {
        // Failure releases the permit exactly like success, so a waiting caller is unblocked
        // whatever the outcome.
        if (semaphore != null) {
            semaphore.release();
        }

        if(wsCallback!=null)
            wsCallback.onFailure(Message,StatusCode,exception);
    }

    //UploadCallback onAllDataUploaded
    public static synchronized void onUploadCallbackAllDataUploaded(Semaphore semaphore, WSUploadCallback wsUploadCallback) {
        // Upload completion carries no payload; only the permit release and the notification
        // happen here.
        if (semaphore != null) {
            semaphore.release();
        }

        if(wsUploadCallback!=null)
            wsUploadCallback.onAllDataUploaded();
    }

    //Failure
    public static synchronized void onUploadFailCallbackFailure(Semaphore semaphore, WSUploadFailCallback wsUploadFailCallback,UploadStatusModel uploadStatusModel,String Message, int StatusCode, Exception exception) {
        // The status model is passed to the callback as given, together with message, code and
        // exception.
        if (semaphore != null) {
            semaphore.release();
        }

        if(wsUploadFailCallback!=null)
            wsUploadFailCallback.onFailure(uploadStatusModel,Message,StatusCode,exception);
    }
}
