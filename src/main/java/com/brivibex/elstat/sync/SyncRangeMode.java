package com.brivibex.elstat.sync;

/**
 * Which of a controller's data a download takes: REGULAR takes every page it holds.
 */
public enum SyncRangeMode {
    REGULAR
}
