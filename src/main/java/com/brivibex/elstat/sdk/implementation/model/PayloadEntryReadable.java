package com.brivibex.elstat.sdk.implementation.model;

import java.util.List;

/**
 * One payload field as the SDK's caller gets it: when its data begins (UTC), the UTC offset in
 * minutes, and the decoded values.
 */
public class PayloadEntryReadable {
    private String periodTimeUTC;
    private int utcOffSet;
    private List<? extends Number> data;

    public String getPeriodTimeUTC() {
        return periodTimeUTC;
    }

    public void setPeriodTimeUTC(String periodTimeUTC) {
        this.periodTimeUTC = periodTimeUTC;
    }

    public int getUtcOffSet() {
        return utcOffSet;
    }

    public void setUtcOffSet(int utcOffSet) {
        this.utcOffSet = utcOffSet;
    }

    public List<? extends Number> getData() {
        return data;
    }

    public void setData(List<? extends Number> data) {
        this.data = data;
    }
}
