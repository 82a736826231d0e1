package com.zennorex.core.export;

/**
 * Creates exporter instances.
 */
public class ExporterFactory {

    /**
     * Create an exporter (always returns a LogExporter).
     */
    public static Exporter create() {
        // Takes no arguments; ChunkedExporter needs a ServerConnection and is created through its
        // constructor instead.
        return new LogExporter();
    }
}
