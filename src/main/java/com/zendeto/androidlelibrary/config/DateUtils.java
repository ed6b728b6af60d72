package com.zendeto.androidlelibrary.config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers for device times and elapsed time.
 */
public final class DateUtils {

    private static final String TAG = "DateUtils";

    private DateUtils() {
    }

    /**
     * Turns a device time into a Date. Devices count their clock in epoch seconds, which is what
     * the parser passes here, so the value is multiplied by 1000.
     */
    public static Date getDateFromMilliseconds(long epochSeconds, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(epochSeconds * 1000L);
        return calendar.getTime();
    }

    /**
     * Whole minutes from thenMillis to nowMillis.
     */
    public static long getMinutes(long nowMillis, long thenMillis) {
        return TimeUnit.MILLISECONDS.toMinutes(nowMillis - thenMillis);
    }
}
