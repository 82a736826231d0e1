package com.zennorex.core.collector;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.CapturingExporter;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.core.notifier.ZennorexInterceptStrategy;

import java.util.Map;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Test helper: a started Camel context with the collector joined to it as ZennorexHookInstaller
 * joins it (intercept strategy before start, event notifier), exporting to a CapturingExporter.
 * Settings are system properties applied through the config's reload().
 */
public final class CollectorHarness implements AutoCloseable {
    public final CapturingExporter exporter = new CapturingExporter();
    public final ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
    public final FlatExecutionCollector collector;
    public final DefaultCamelContext context = new DefaultCamelContext();
    public final ZennorexEventNotifier notifier;
    private final Map<String, String> settings;

    public CollectorHarness(Map<String, String> settings, RouteBuilder routes) throws Exception {
        this.settings = settings;
        settings.forEach(System::setProperty);
        config.reload();
        collector = new FlatExecutionCollector(config, exporter);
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
        settings.keySet().forEach(System::clearProperty);
        config.reload();
    }
}
