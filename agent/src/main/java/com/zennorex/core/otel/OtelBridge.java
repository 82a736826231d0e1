/*
 * Maps Camel exchange and processor events onto OpenTelemetry tracing in a mode fixed at
 * initialization. In CREATE mode it builds its own tracer that exports over OTLP HTTP. It starts a
 * root span for each exchange and a child span for each processor, keeps them in activeSpans, and
 * ends them from the matching complete or failed callback. In CORRELATE mode it only reads the
 * trace and span ids from an incoming traceparent header. For each exchange, onExchangeCreated
 * must come before its processor events, and close flushes buffered spans at shutdown.
 */
package com.zennorex.core.otel;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.shaded.otel.api.OpenTelemetry;
import com.zennorex.shaded.otel.api.common.AttributeKey;
import com.zennorex.shaded.otel.api.common.Attributes;
import com.zennorex.shaded.otel.api.trace.Span;
import com.zennorex.shaded.otel.api.trace.SpanContext;
import com.zennorex.shaded.otel.api.trace.StatusCode;
import com.zennorex.shaded.otel.api.trace.Tracer;
import com.zennorex.shaded.otel.context.Context;
import com.zennorex.shaded.otel.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import com.zennorex.shaded.otel.sdk.OpenTelemetrySdk;
import com.zennorex.shaded.otel.sdk.resources.Resource;
import com.zennorex.shaded.otel.sdk.trace.SdkTracerProvider;
import com.zennorex.shaded.otel.sdk.trace.export.BatchSpanProcessor;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Exchange;

public class OtelBridge {
    private static final Logger LOG = LoggerFactory.getLogger(OtelBridge.class);

    public enum Mode { OFF, AUTO, CREATE, CORRELATE }

    public record TraceInfo(String traceId, String spanId) {}

    /**
     * Starts as OFF, so every event method returns early or null until an initialize method sets
     * another mode; initializeOtelSdk can set it back to OFF if the SDK cannot be built.
     */
    private Mode activeMode = Mode.OFF;
    /**
     * Set only on the CREATE path, by initializeOtelSdk or initializeForTest; while it is null,
     * createRootSpan and onProcessorStart do nothing.
     */
    private Tracer tracer;
    private SdkTracerProvider tracerProvider;
    /**
     * Root spans are keyed by the bare exchange id and processor spans by exchangeId:processorId,
     * for example "ID-1" and "ID-1:log1"; an entry is removed when its complete or failed event
     * ends the span.
     */
    private final ConcurrentHashMap<String, Span> activeSpans = new ConcurrentHashMap<>();

    /**
     * Sets the mode only and builds no SDK, so CREATE chosen here leaves tracer null and
     * onExchangeCreated returns null.
     */
    public void initialize(Mode mode) {
        this.activeMode = mode;
        LOG.debug("Zennorex: OTel bridge initialized (mode={})", activeMode);
    }

    public void initialize(ZennorexAgentConfig config, ClassLoader appClassLoader) {
        // valueOf accepts only the exact constant names, throwing IllegalArgumentException for any
        // other string and NullPointerException for null.
        Mode requested = Mode.valueOf(config.getOtelMode());
        if (requested == Mode.AUTO) {
            this.activeMode = resolveAutoMode(appClassLoader);
        } else {
            this.activeMode = requested;
        }

        // Only CREATE needs an SDK; a failed build switches the mode to OFF, so the log below
        // reports the mode that actually took effect.
        if (activeMode == Mode.CREATE) {
            initializeOtelSdk(config);
        }

        LOG.info("Zennorex: OTel bridge initialized (requested={}, active={})", requested, activeMode);
    }

    /**
     * Test-only: initialize with a pre-built TracerProvider.
     */
    public void initializeForTest(SdkTracerProvider testTracerProvider) {
        this.activeMode = Mode.CREATE;
        this.tracerProvider = testTracerProvider;
        OpenTelemetry otel = OpenTelemetrySdk.builder()
                .setTracerProvider(testTracerProvider)
                .build();
        // Uses the same instrumentation name and version as initializeOtelSdk, so spans from tests
        // look like those from the configured path.
        this.tracer = otel.getTracer("zennorex-agent", "1.0");
        LOG.debug("Zennorex: OTel bridge initialized for test (mode=CREATE)");
    }

    public Mode getActiveMode() {
        return activeMode;
    }

    public TraceInfo onExchangeCreated(Exchange exchange, String routeId, String correlationId) {
        // Returns null for OFF, for an AUTO set through the one-argument initializer, and whenever
        // no trace could be started or read.
        return switch (activeMode) {
            case CREATE -> createRootSpan(exchange, routeId, correlationId);
            case CORRELATE -> extractTraceparent(exchange);
            default -> null;
        };
    }

    public void onProcessorStart(Exchange exchange, String processorId, String processorType) {
        if (activeMode != Mode.CREATE || tracer == null) return;

        // Processor spans need the root span from createRootSpan; events for an exchange without
        // one are ignored.
        Span parentSpan = activeSpans.get(exchange.getExchangeId());
        if (parentSpan == null) return;

        // The child span is named by processorId and parented on the exchange's root span, added
        // onto the context current on the calling thread.
        Span childSpan = tracer.spanBuilder(processorId)
                .setParent(Context.current().with(parentSpan))
                .setAttribute("zennorex.processorType", processorType)
                .startSpan();

        activeSpans.put(exchange.getExchangeId() + ":" + processorId, childSpan);
    }

    public void onProcessorComplete(Exchange exchange, String processorId) {
        if (activeMode != Mode.CREATE) return;

        // Rebuilds the key from onProcessorStart; because remove takes the entry, a second
        // complete or failed call for the same key finds nothing.
        String key = exchange.getExchangeId() + ":" + processorId;
        Span span = activeSpans.remove(key);
        if (span != null) {
            span.setStatus(StatusCode.OK);
            span.end();
        }
    }

    public void onProcessorFailed(Exchange exchange, String processorId, Throwable cause) {
        if (activeMode != Mode.CREATE) return;

        String key = exchange.getExchangeId() + ":" + processorId;
        Span span = activeSpans.remove(key);
        if (span != null) {
            // cause is dereferenced here, so the failure callback needs a non-null Throwable.
            span.setStatus(StatusCode.ERROR, cause.getMessage());
            span.recordException(cause);
            span.end();
        }
    }

    public void onExchangeCompleted(Exchange exchange) {
        if (activeMode != Mode.CREATE) return;

        // Ends the root span that createRootSpan stored under the bare exchange id.
        Span span = activeSpans.remove(exchange.getExchangeId());
        if (span != null) {
            span.setStatus(StatusCode.OK);
            span.end();
        }
    }

    public void onExchangeFailed(Exchange exchange, String errorMessage) {
        if (activeMode != Mode.CREATE) return;

        Span span = activeSpans.remove(exchange.getExchangeId());
        if (span != null) {
            // Only the message becomes the status description; unlike a processor failure, no
            // exception is recorded on the span.
            span.setStatus(StatusCode.ERROR, errorMessage);
            span.end();
        }
    }

    public void close() {
        // No provider exists in OFF or CORRELATE mode; otherwise forceFlush pushes spans still
        // held by the batch processor before close shuts the provider down.
        if (tracerProvider != null) {
            tracerProvider.forceFlush();
            tracerProvider.close();
        }
    }

    private TraceInfo extractTraceparent(Exchange exchange) {
        // The W3C traceparent format is version-traceid-parentid-flags, so "00-<32 hex>-<16
        // hex>-01" yields the trace id from parts[1] and the parent span id from parts[2].
        String traceparent = exchange.getMessage().getHeader("traceparent", String.class);
        if (traceparent != null) {
            String[] parts = traceparent.split("-");
            // Fewer than four dash-separated fields gives null; the fields themselves are not
            // checked for length or hex digits.
            if (parts.length >= 4) {
                LOG.trace("Zennorex: Correlated exchange [{}] with traceId={}", exchange.getExchangeId(), parts[1]);
                return new TraceInfo(parts[1], parts[2]);
            }
        }
        return null;
    }

    private Mode resolveAutoMode(ClassLoader appClassLoader) {
        try {
            // If the application's loader can resolve its own OpenTelemetry API, the mode is
            // CORRELATE; otherwise it is CREATE. The name is joined so that no relocation rewrites
            // it into the agent's own copy, which every loader can see.
            appClassLoader.loadClass(String.join(".", "io", "opentelemetry", "api", "trace", "Span"));
            LOG.debug("Zennorex: OTel SDK detected on classpath, using CORRELATE mode");
            return Mode.CORRELATE;
        } catch (ClassNotFoundException e) {
            LOG.debug("Zennorex: OTel SDK not found on classpath, using CREATE mode");
            return Mode.CREATE;
        }
    }

    private void initializeOtelSdk(ZennorexAgentConfig config) {
        try {
            OtlpHttpSpanExporter exporter = OtlpHttpSpanExporter.builder()
                    .setEndpoint(config.getOtelEndpoint() + "/v1/traces")
                    .build();

            // Spans are exported in batches on a background thread; service.name from config is
            // merged over the SDK default resource and wins on conflict.
            this.tracerProvider = SdkTracerProvider.builder()
                    .addSpanProcessor(BatchSpanProcessor.builder(exporter).build())
                    .setResource(Resource.getDefault().merge(
                            Resource.create(Attributes.of(
                                    AttributeKey.stringKey("service.name"),
                                    config.getOtelServiceName()
                            ))
                    ))
                    .build();

            OpenTelemetry otel = OpenTelemetrySdk.builder()
                    .setTracerProvider(tracerProvider)
                    .build();

            this.tracer = otel.getTracer("zennorex-agent", "1.0");

            LOG.info("Zennorex: OTel SDK initialized (endpoint={}, service={})",
                    config.getOtelEndpoint(), config.getOtelServiceName());
        } catch (Exception e) {
            // Any exception drops the bridge to OFF instead of leaving CREATE mode without a
            // tracer.
            LOG.error("Zennorex: Failed to initialize OTel SDK, CREATE mode disabled", e);
            this.activeMode = Mode.OFF;
        }
    }

    private TraceInfo createRootSpan(Exchange exchange, String routeId, String correlationId) {
        if (tracer == null) return null;

        // The root span is named by route id and carries the exchange, correlation and route ids
        // as attributes.
        Span span = tracer.spanBuilder(routeId)
                .setAttribute("zennorex.exchangeId", exchange.getExchangeId())
                .setAttribute("zennorex.correlationId", correlationId)
                .setAttribute("zennorex.routeId", routeId)
                .startSpan();

        // Stored before the ids are returned, so processor events arriving next can find it as
        // their parent.
        activeSpans.put(exchange.getExchangeId(), span);

        SpanContext ctx = span.getSpanContext();
        return new TraceInfo(ctx.getTraceId(), ctx.getSpanId());
    }
}
