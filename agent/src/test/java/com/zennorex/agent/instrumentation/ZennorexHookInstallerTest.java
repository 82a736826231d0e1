package com.zennorex.agent.instrumentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.ZennorexAgentConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The installer's two phases around a context start, as CamelContextAdvice calls them. */
class ZennorexHookInstallerTest {

    @TempDir
    Path dir;

    @Test
    void installedHooksExportEachExchangeWithItsErrorHandlerSteps() throws Exception {
        System.setProperty("zennorex.agent.diagram.outputdir", dir.toString());
        System.setProperty("zennorex.agent.health.enabled", "false");
        System.setProperty("zennorex.agent.metrics.enabled", "false");
        ZennorexAgentConfig.getInstance().reload();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true));

        DefaultCamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:in").routeId("in")
                        .setHeader("kind", simple("${body}")).id("kind")
                        .doTry()
                            .throwException(new IllegalStateException("no stock")).id("check")
                        .doCatch(IllegalStateException.class)
                            .setBody(constant("fallback")).id("fallback")
                        .end();
            }
        });
        try {
            ZennorexHookInstaller.preInstall(context);
            context.start();
            ZennorexHookInstaller.postInstall(context);

            context.createProducerTemplate().sendBody("direct:in", "parcel");
        } finally {
            context.stop();
            System.setErr(original);
        }

        List<JsonNode> chunks = new ArrayList<>();
        for (String line : err.toString().split("\n")) {
            int at = line.indexOf("ZENNOREX_CHUNK: ");
            if (at >= 0) chunks.add(new ObjectMapper().readTree(line.substring(at + 16)));
        }
        assertEquals(1, chunks.size());
        JsonNode chunk = chunks.get(0);
        assertEquals("in", chunk.path("routeId").asText());
        assertEquals("COMPLETED", chunk.path("status").asText());
        JsonNode records = chunk.path("processors");
        assertEquals("kind", records.get(0).path("processorId").asText());
        JsonNode fallback = records.get(records.size() - 1);
        assertEquals("fallback", fallback.path("processorId").asText());
        assertTrue(fallback.path("errorHandler").asBoolean());
        assertTrue(err.toString().contains("\"type\":\"AGENT_STARTED\""));
        assertTrue(Files.exists(dir.resolve("in.v1.json")));
    }
}
