package com.brivibex.elstat.nexo.command;

import com.brivibex.elstat.model.device.NexoIdentifier;

/**
 * One procedure to run on a controller: its code and, for answers that come in many packets,
 * a callback told how far the answer has come.
 */
public class NexoProcedureCommand {

    /** Told as the packets of a long answer arrive. */
    public interface MultipacketProgressCallback {
        /** received bytes of the answer out of total. */
        void onProgress(int received, int total);
    }

    private final NexoIdentifier identifier;
    private final int procedureCode;
    private final MultipacketProgressCallback progressCallback;

    public NexoProcedureCommand(NexoIdentifier identifier, int procedureCode) {
        this(identifier, procedureCode, null);
    }

    public NexoProcedureCommand(NexoIdentifier identifier, int procedureCode, MultipacketProgressCallback progressCallback) {
        this.identifier = identifier;
        this.procedureCode = procedureCode;
        this.progressCallback = progressCallback;
    }

    public int getProcedureCode() {
        return procedureCode;
    }

    /** The callback for a many-packet answer, or null. */
    public MultipacketProgressCallback getProgressCallback() {
        return progressCallback;
    }
}
