/*
 * Enumerates four engine levels, declared from NONE up to COMPLETE.
 */
package com.zennorex.common.model;

public enum EngineLevel {
    NONE,
    MINIMAL,
    REGULAR,
    COMPLETE
}
