package com.brivibex.elstat.sdk.api;

/**
 * Result of NexoLiteSdk.verifyDevice.
 */
public class NexoVerificationResult {

    /** What the verification found. */
    public enum NexoVerificationStatus {
        AUTHORIZED,
        NOT_AUTHORIZED,
        ERROR_DURING_VERIFICATION
    }

    private final NexoVerificationStatus status;
    private final String serialNumber;
    private final NexoError error;

    public NexoVerificationResult(NexoVerificationStatus status, String serialNumber, NexoError error) {
        this.status = status;
        this.serialNumber = serialNumber;
        this.error = error;
    }

    /** What the verification found. */
    public NexoVerificationStatus getStatus() {
        return status;
    }

    /** The controller's serial number when it is AUTHORIZED, else null. */
    public String getSerialNumber() {
        return serialNumber;
    }

    /** The error when the status is ERROR_DURING_VERIFICATION, else null. */
    public NexoError getError() {
        return error;
    }
}
