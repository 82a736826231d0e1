/*
 * Holds two static Jackson mappers built by the same factory method, one compact and one indented.
 * Both are configured once when the class loads, and every caller receives the same two instances.
 */
package com.zennorex.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Shared Jackson mappers: Instants as ISO-8601 text, unknown properties ignored.
 */
public final class ZennorexJson {

    private static final ObjectMapper MAPPER = create();
    /**
     * Built by a separate create() call rather than derived from MAPPER, so enabling indentation
     * leaves the compact mapper unchanged.
     */
    private static final ObjectMapper PRETTY_MAPPER = create().enable(SerializationFeature.INDENT_OUTPUT);

    private ZennorexJson() {}

    /** Compact mapper, shared and thread-safe. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** Indented mapper, shared and thread-safe. */
    public static ObjectMapper prettyMapper() {
        return PRETTY_MAPPER;
    }

    private static ObjectMapper create() {
        // JavaTimeModule handles Instant, and disabling timestamps writes it as text instead of a
        // number. Disabling FAIL_ON_UNKNOWN_PROPERTIES lets JSON with extra fields still read into
        // these beans; the extra fields are dropped.
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
