package com.brivibex.elstat.model.cloud;

/**
 * Statistics terms of a data sync.
 */
public class SyncStats {

    /** Whether a sync was asked for by the user or runs by itself. */
    public enum SyncType {
        FOREGROUND
    }
}
