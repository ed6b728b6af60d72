package com.brivibex.elstat.nexo.procedure;

import com.brivibex.elstat.model.NexoParameter;

/**
 * Told of each parameter read, with its index in the requested list.
 */
public interface OnNexoParameterReceiveListener {
    void execute(NexoParameter parameter, int index);
}
