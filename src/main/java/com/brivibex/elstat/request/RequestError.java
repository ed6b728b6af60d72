package com.brivibex.elstat.request;

/**
 * A failed request to the cloud or to a controller, with the type of the failure.
 */
public class RequestError extends Exception {

    /** What went wrong. */
    public enum ErrorType {
        BLE_NOT_FOUND,
        BLE_DISCONNECTED,
        BLE_INVALID_DATA_FORMAT,
        BLE_PROCEDURE_ERROR,
        BLE_TIMEOUT,
        BLE_PROCEDURE_STATE,
        BLE_UNAUTHORIZED_ACCECSS,
        INTERNET_CONNECTION,
        INVALID_AUTH_KEY,
        ACCOUNT_UNKNOWN,
        OPERATION_NOT_ALLOWED,
        SERVER_ERROR
    }

    private final ErrorType errorType;

    public RequestError(ErrorType errorType, String message) {
        super(errorType + (message == null ? "" : ": " + message));
        this.errorType = errorType;
    }

    /** What went wrong. */
    public ErrorType getErrorType() {
        return errorType;
    }
}
