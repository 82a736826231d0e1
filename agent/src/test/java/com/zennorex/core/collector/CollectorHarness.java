/*
 * Builds a started Camel context wired to a FlatExecutionCollector for tests, and puts the shared
 * config back as it was on close. The constructor first sets the given system properties and
 * reloads the config singleton. Only then does it create the collector, intercept strategy and
 * notifier, so all three see the test's settings from the first exchange. Exported chunks and
 * events land in the public exporter, which tests read directly. close() stops the context before
 * restoring anything, so no exchange can record under half-restored settings.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;
import com.zennorex.core.export.CapturingExporter;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.core.notifier.ZennorexInterceptStrategy;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Test helper: a started Camel context with the collector joined to it by the intercept strategy
 * and the event notifier, both added before start (ZennorexHookInstaller adds the notifier after
 * start; ServerSetupTest goes through it), exporting to a CapturingExporter.
 * Settings are system properties applied through the config's reload(); close() leaves the
 * config as it found it.
 */
public final class CollectorHarness implements AutoCloseable {
    public final CapturingExporter exporter = new CapturingExporter();
    /**
     * The singleton is shared by every harness and test. Field initializers run before the
     * constructor body, so the three run-time values below are taken before this harness's
     * settings are applied.
     */
    public final ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
    public final FlatExecutionCollector collector;
    public final DefaultCamelContext context = new DefaultCamelContext();
    public final ZennorexEventNotifier notifier;
    private final Map<String, String> settings;
    // Set at run time, not by reload(): put back on close.
    private final Set<String> disabledRoutes = config.getDisabledRoutes();
    private final Map<String, PayloadCaptureMode> tracedProcessors = config.getTracedProcessors();
    private final Map<String, Double> routeSamplingRates = config.getRouteSamplingRates();

    public CollectorHarness(Map<String, String> settings, RouteBuilder routes) throws Exception {
        this.settings = settings;
        settings.forEach(System::setProperty);
        config.reload();
        collector = new FlatExecutionCollector(config, exporter);
        // The intercept strategy and the notifier must be added before start(); routes added after
        // start would miss the strategy.
        context.getCamelContextExtension().addInterceptStrategy(new ZennorexInterceptStrategy(collector, config));
        notifier = new ZennorexEventNotifier(collector);
        notifier.setExporter(exporter);
        context.getManagementStrategy().addEventNotifier(notifier);
        context.addRoutes(routes);
        context.start();
    }

    public ProducerTemplate template() {
        return context.createProducerTemplate();
    }

    @Override
    public void close() {
        context.stop();
        ApplicationConfig routeRecording = new ApplicationConfig();
        // Turns the captured disabled-route set back into a route-recording map with every entry
        // false, the form applyServerConfig takes.
        routeRecording.setRouteRecording(disabledRoutes.stream().collect(Collectors.toMap(r -> r, r -> false)));
        config.applyServerConfig(routeRecording);
        config.setTracedProcessors(tracedProcessors);
        config.setRouteSamplingRates(routeSamplingRates);
        // Only keys in the settings map are cleared. A property a test sets on its own, outside
        // that map, outlives the harness.
        settings.keySet().forEach(System::clearProperty);
        config.reload();
    }
}
