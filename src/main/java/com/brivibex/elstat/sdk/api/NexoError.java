package com.brivibex.elstat.sdk.api;

/**
 * An error handed to an SDK caller: one type that says what went wrong.
 */
public class NexoError {

    /** The kinds of error the SDK reports. */
    public enum NexoErrorType {
        DEVICE_NOT_AUTHORIZED,
        NOT_FOUND_ERROR,
        INVALID_CREDENTIALS_ERROR,
        OPERATION_ALREADY_IN_PROGRESS,
        BLUETOOTH_CONNECTION_ERROR,
        SECURITY_ERROR,
        GENERIC_ERROR,
        NO_NETWORK_ERROR
    }

    private final NexoErrorType errorType;

    public NexoError(NexoErrorType errorType) {
        this.errorType = errorType;
    }

    /** The kind of error. */
    public NexoErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "NexoError{" + errorType + "}";
    }
}
