package com.zennorex.agent.logging;

import com.zennorex.shaded.slf4j.ILoggerFactory;
import com.zennorex.shaded.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * SLF4J ILoggerFactory implementation that hands out one cached
 * {@link ZennorexLogger} per logger name.
 */
public class ZennorexLoggerFactory implements ILoggerFactory {

    private final ConcurrentHashMap<String, ZennorexLogger> loggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        // computeIfAbsent is atomic per key, so concurrent callers for one name share a single
        // logger. A null name throws NullPointerException.
        return loggers.computeIfAbsent(name, ZennorexLogger::new);
    }
}
