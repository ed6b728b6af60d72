package com.brivibex.elstat.nexo.error;

/**
 * A failed exchange with a controller over Bluetooth LE.
 */
public class NexoBleError extends Exception {

    /** What went wrong. */
    public enum NexoBleErrorType {
        /** The controller answered the procedure with an error. */
        PROCEDURE_ERROR,
        /** The procedure does not exist on this controller. */
        PROCEDURE_FAILURE,
        /** The answer did not have the expected form. */
        INVALID_DATA_FORMAT,
        /** The controller has not been seen, so there is nothing to connect to. */
        NOT_FOUND,
        /** There is no link to the controller. */
        DISCONNECTED,
        /** The controller did not answer in time. */
        TIMEOUT,
        /** The controller refused this phone access. */
        UNAUTHORIZED_ACCESS
    }

    private final NexoBleErrorType errorType;

    public NexoBleError(NexoBleErrorType errorType) {
        super(String.valueOf(errorType));
        this.errorType = errorType;
    }

    public NexoBleErrorType getErrorType() {
        return errorType;
    }
}
