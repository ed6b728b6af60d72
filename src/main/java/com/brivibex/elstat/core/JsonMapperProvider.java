package com.brivibex.elstat.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one Jackson mapper of the SDK; fields it does not know are skipped when reading.
 */
public final class JsonMapperProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapperProvider() {
    }

    public static ObjectMapper getJsonMapper() {
        return MAPPER;
    }
}
