package com.brivibex.elstat.model.device;

import java.util.Date;

/**
 * Where a controller is in its logging: the minutes since its current data began, the same in
 * whole half hours, and when that was read.
 */
public class NexoDevicePeriod {
    private final int minutes;
    private final int halfHours;
    private final Date readAt;

    public NexoDevicePeriod(int minutes, int halfHours, Date readAt) {
        this.minutes = minutes;
        this.halfHours = halfHours;
        this.readAt = readAt;
    }

    public int getMinutes() {
        return minutes;
    }

    public Date getReadAt() {
        return readAt;
    }
}
