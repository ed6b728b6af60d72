/*
 * String listener: failure comes from WSCallback, success delivers an HttpModel.
 */
package com.melretia.fddfusync.gbrone.sdk.callback;

import com.zendeto.androidlelibrary.model.HttpModel;

public interface WSStringCallback extends WSCallback {

    void onSuccess(HttpModel httpModel);
}
