/*
 * Checks that SensitiveKeyMatcher compares keys trimmed and case-insensitively, on both the
 * configured side and the asked side. A mere prefix, an empty key or null never matches, even when
 * an empty entry is configured.
 */
package com.zennorex.core.collector;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SensitiveKeyMatcherTest {

    @Test
    void matchesTrimmedKeysWhateverTheirCase() {
        SensitiveKeyMatcher matcher = new SensitiveKeyMatcher(List.of("Authorization", " X-API-Key ", ""));
        assertTrue(matcher.matches("authorization"));
        assertTrue(matcher.matches("x-api-key "));
        assertFalse(matcher.matches("X-API"));
        assertFalse(matcher.matches(""));
        assertFalse(matcher.matches(null));
    }
}
