package com.zennorex.agent;

import com.zennorex.agent.instrumentation.CamelContextTransformer;
import com.zennorex.agent.instrumentation.SendDynamicAwareTransformer;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.zennorex.shaded.bytebuddy.matcher.ElementMatchers;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Java agent entry point. Installs ByteBuddy transformers to instrument
 * CamelContext and SendDynamicAware implementations for observability.
 */
public class ZennorexAgent {

    private static final Logger LOG = LoggerFactory.getLogger(ZennorexAgent.class);

    /** Holds the instrumentation instance passed to the agent. */
    public static final AtomicReference<Instrumentation> instrumentation = new AtomicReference<>();

    /**
     * JVM calls this before main().
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // Stored before the enabled check, so the Instrumentation is published even when the agent
        // is disabled and installs nothing.
        instrumentation.set(inst);
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
        // When disabled, premain returns here: no transformer is installed and no Camel class is
        // rewritten.
        if (!config.isEnabled()) {
            LOG.info("Zennorex agent is disabled via configuration");
            return;
        }

        // Both builders below skip com.zennorex.* types, so the agent never rewrites its own
        // classes, and skip interfaces, so only implementing classes get advice.
        LOG.info("=== Zennorex Agent Starting ===");
        LOG.info("Payload capture: {}", config.getPayloadCapture());
        LOG.info("Engine level: {}", config.getEngineLevel());
        LOG.info("Metrics enabled: {}", config.isMetricsEnabled());
        LOG.info("Diagram enabled: {}", config.isDiagramEnabled());
        LOG.info("Export type: {}", config.getExportType());

        // Instrument CamelContext implementations to install the Zennorex hooks
        new AgentBuilder.Default()
            .type(ElementMatchers.not(
                    ElementMatchers.nameStartsWith("com.zennorex.")
            ).and(ElementMatchers.not(ElementMatchers.isInterface())
            ).and(ElementMatchers.hasSuperType(
                ElementMatchers.named("org.apache.camel.CamelContext")
            )))
            .transform(new CamelContextTransformer())
            .with(AgentBuilder.Listener.StreamWriting.toSystemOut().withErrorsOnly())
            .installOn(inst);

        // Instrument SendDynamicAware implementations to capture resolved dynamic URIs
        new AgentBuilder.Default()
            .type(ElementMatchers.not(
                    ElementMatchers.nameStartsWith("com.zennorex.")
            ).and(ElementMatchers.not(ElementMatchers.isInterface())
            ).and(ElementMatchers.hasSuperType(
                ElementMatchers.named("org.apache.camel.spi.SendDynamicAware")
            )))
            .transform(new SendDynamicAwareTransformer())
            .with(AgentBuilder.Listener.StreamWriting.toSystemOut().withErrorsOnly())
            .installOn(inst);

        // Reached only when enabled. Transformer errors are printed to System.out by the listeners
        // and are not thrown from premain.
        LOG.info("=== Zennorex Agent Installed ===");
    }

}
