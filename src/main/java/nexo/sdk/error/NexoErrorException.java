/*
 * Carries only an error type. Because it extends Throwable it is checked and must be declared.
 */
package nexo.sdk.error;

import com.brivibex.elstat.sdk.api.NexoError;

public class NexoErrorException extends Throwable{
    private final NexoError.NexoErrorType errorType;

    public NexoErrorException(NexoError.NexoErrorType type) {
        errorType = type;
    }

    /**
     * Keeps just the type; toNexoError later builds a new NexoError from it.
     */
    public NexoErrorException(NexoError nexoError) {
        errorType = nexoError.getErrorType();
    }

    public NexoError toNexoError() {
        return new NexoError(errorType);
    }

}
