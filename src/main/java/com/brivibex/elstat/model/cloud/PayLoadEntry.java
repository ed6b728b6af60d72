package com.brivibex.elstat.model.cloud;

/**
 * One chunk of a payload field: when its data begins (UTC, ISO 8601), the phone's UTC offset
 * then in minutes, and the data as hex.
 */
public class PayLoadEntry {
    private final String periodTimeUTC;
    private final int utcOffSet;
    private final String data;

    public PayLoadEntry(String periodTimeUTC, int utcOffSet, String data) {
        this.periodTimeUTC = periodTimeUTC;
        this.utcOffSet = utcOffSet;
        this.data = data;
    }

    public String getPeriodTimeUTC() {
        return periodTimeUTC;
    }

    public int getUtcOffSet() {
        return utcOffSet;
    }

    /** The chunk's bytes as hex. */
    public String getData() {
        return data;
    }
}
