package com.brivibex.elstat.request;

import com.brivibex.elstat.model.cloud.PayLoad;

/**
 * The request events posted on the RequestManager bus.
 */
public final class Requests {

    private Requests() {
    }

    /**
     * A data download from a controller: LOADING with its progress as value1, SUCCESS with the
     * downloaded PayLoad as value2, or ERROR.
     */
    public static class DataDownloadRequest extends BasicRequest<RequestProgress, PayLoad> {
        public DataDownloadRequest(int requestId, RequestState state, RequestProgress progress, PayLoad payLoad, RequestError error) {
            super(requestId, state, progress, payLoad, error);
        }
    }
}
