/*
 * Matches names against a fixed key set that is built once in the constructor and never changed
 * afterwards.
 */
package com.zennorex.core.collector;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tells whether a header or property name is sensitive. Names are compared trimmed and without
 * regard to case; getKeys returns the keys as they were given.
 */
public class SensitiveKeyMatcher {

    private final List<String> keys;
    private final Set<String> normalized;

    public SensitiveKeyMatcher(List<String> keys) {
        this.keys = List.copyOf(keys);
        // Keys that are empty after trimming are dropped, so matches("  ") is false even when "  "
        // was given; a null entry in the list makes List.copyOf throw.
        this.normalized = this.keys.stream()
                .map(SensitiveKeyMatcher::normalize)
                .filter(k -> !k.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    public boolean matches(String key) {
        // A null name never matches; " Authorization " matches a key given as "authorization".
        return key != null && normalized.contains(normalize(key));
    }

    public List<String> getKeys() {
        return keys;
    }

    private static String normalize(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }
}
