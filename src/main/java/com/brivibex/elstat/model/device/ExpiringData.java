package com.brivibex.elstat.model.device;

/**
 * A value that holds only for a time, such as what a controller advertised.
 */
public class ExpiringData<T> {
    private final T value;
    private final long expiresAtMillis;

    public ExpiringData(T value, long validForMillis) {
        this.value = value;
        this.expiresAtMillis = System.currentTimeMillis() + validForMillis;
    }

    /** The value, or null if data is null or has run out. */
    public static <T> T getValueSafely(ExpiringData<T> data) {
        return getValueSafely(data, null);
    }

    /** The value, or dflt if data is null or has run out. */
    public static <T> T getValueSafely(ExpiringData<T> data, T dflt) {
        if (data == null || data.value == null || System.currentTimeMillis() >= data.expiresAtMillis) {
            return dflt;
        }
        return data.value;
    }
}
