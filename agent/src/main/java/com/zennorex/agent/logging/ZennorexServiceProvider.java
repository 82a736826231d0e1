/*
 * Supplies the relocated SLF4J with a logger factory, a marker factory and an MDC adapter. SLF4J's
 * discovery calls initialize before asking for any of them; until then all three getters return
 * null.
 */
package com.zennorex.agent.logging;

import com.zennorex.shaded.slf4j.ILoggerFactory;
import com.zennorex.shaded.slf4j.IMarkerFactory;
import com.zennorex.shaded.slf4j.helpers.BasicMDCAdapter;
import com.zennorex.shaded.slf4j.helpers.BasicMarkerFactory;
import com.zennorex.shaded.slf4j.spi.MDCAdapter;
import com.zennorex.shaded.slf4j.spi.SLF4JServiceProvider;

/**
 * Binds the agent's relocated SLF4J to {@link ZennorexLoggerFactory}. Registered in
 * META-INF/services under the relocated provider interface name.
 */
public class ZennorexServiceProvider implements SLF4JServiceProvider {

    private ILoggerFactory loggerFactory;
    private IMarkerFactory markerFactory;
    private MDCAdapter mdcAdapter;

    @Override
    public ILoggerFactory getLoggerFactory() { return loggerFactory; }

    @Override
    public IMarkerFactory getMarkerFactory() { return markerFactory; }

    @Override
    public MDCAdapter getMDCAdapter() { return mdcAdapter; }

    /**
     * The API version this provider declares to the relocated SLF4J when SLF4J checks
     * compatibility.
     */
    @Override
    public String getRequestedApiVersion() { return "2.0.99"; }

    @Override
    public void initialize() {
        // Each call to initialize replaces all three objects with new instances. Markers and MDC
        // use SLF4J's basic in-memory helpers.
        loggerFactory = new ZennorexLoggerFactory();
        markerFactory = new BasicMarkerFactory();
        mdcAdapter = new BasicMDCAdapter();
    }
}
