package com.brivibex.elstat.utils;

import com.brivibex.elstat.core.JsonMapperProvider;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Deep copies through Jackson.
 */
public final class CloneUtils {

    private CloneUtils() {
    }

    /** A deep copy of value, read back as type. */
    public static <T> T copyOfValue(T value, TypeReference<T> type) {
        return JsonMapperProvider.getJsonMapper().convertValue(value, type);
    }
}
