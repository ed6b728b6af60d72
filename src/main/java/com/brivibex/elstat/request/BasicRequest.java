package com.brivibex.elstat.request;

/**
 * One state of a running request, as posted on the RequestManager bus: its id, state, two values
 * (value1 while loading, value2 once done) and the error if it failed.
 */
public class BasicRequest<V1, V2> {

    /** Where a request is. */
    public enum RequestState {
        LOADING,
        ERROR,
        SUCCESS
    }

    private final int requestId;
    private final RequestState requestState;
    private final V1 value1;
    private final V2 value2;
    private final RequestError requestError;

    protected BasicRequest(int requestId, RequestState requestState, V1 value1, V2 value2, RequestError requestError) {
        this.requestId = requestId;
        this.requestState = requestState;
        this.value1 = value1;
        this.value2 = value2;
        this.requestError = requestError;
    }

    public int getRequestId() {
        return requestId;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    public V1 getValue1() {
        return value1;
    }

    public V2 getValue2() {
        return value2;
    }

    /** The failure when the state is ERROR, else null. */
    public RequestError getRequestError() {
        return requestError;
    }
}
