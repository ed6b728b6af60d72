package com.brivibex.elstat.nexo.procedure;

/**
 * Asked before a request is sent; false stops it.
 */
public interface BeforeRequestProceedListener {
    boolean execute();
}
