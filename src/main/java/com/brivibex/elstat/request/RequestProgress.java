package com.brivibex.elstat.request;

/**
 * How far a request has got: done steps out of all steps.
 */
public class RequestProgress {
    private final int done;
    private final int total;

    public RequestProgress(int done, int total) {
        this.done = done;
        this.total = total;
    }

    /** Progress from 0 to 1. */
    public double getProgressNormalized() {
        return total <= 0 ? 0 : (double) done / total;
    }
}
