/*
 * Starts a context with route "a" and attaches a RouteModelExtractor to the notifier. It then adds
 * routes b and c and removes b, checking graph files in the temporary directory, exported
 * diagrams, lifecycle event types and the tracked route states. After closing the harness it
 * checks that shutdown kept c's graph file and emitted AGENT_STOPPED.
 */
package com.zennorex.core.notifier;

import com.zennorex.common.model.AgentEvent;
import com.zennorex.core.collector.CollectorHarness;
import com.zennorex.core.diagram.RouteModelExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Route lifecycle at run time: events, graph re-extraction and deletion. */
class ZennorexEventNotifierTest {

    @TempDir
    Path dir;

    @Test
    void routesAddedAndRemovedAtRunTimeUpdateGraphsAndEvents() throws Exception {
        CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.diagram.outputdir", dir.toString()),
                new RouteBuilder() {
                    @Override
                    public void configure() {
                        from("direct:a").routeId("a").log("a");
                    }
                });
        try {
            // Attached after the context started: the first exported diagram is b, so the already
            // running route a produced none.
            h.notifier.setRouteModelExtractor(new RouteModelExtractor(h.config), h.config);
            h.context.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:b").routeId("b").log("b");
                    from("direct:c").routeId("c").log("c");
                }
            });
            // No wait before the assertion, so adding a route has written b's first graph version
            // by the time addRoutes returns.
            assertTrue(Files.exists(dir.resolve("b.v1.json")));
            assertEquals("b", h.exporter.diagrams.get(0).getRouteId());

            // Camel removes only stopped routes; removal here deletes b's version file and is
            // reported as ROUTE_STOPPED and ROUTE_REMOVED.
            h.context.getRouteController().stopRoute("b");
            h.context.removeRoute("b");
            assertFalse(Files.exists(dir.resolve("b.v1.json")));
            assertTrue(h.exporter.events.stream().map(AgentEvent::getType).toList()
                    .containsAll(java.util.List.of("ROUTE_ADDED", "ROUTE_STARTED", "ROUTE_STOPPED", "ROUTE_REMOVED")));
            // b is dropped from the tracker entirely rather than kept with a stopped state.
            assertEquals(Map.of("a", "Started", "c", "Started"), h.notifier.getRouteStateTracker().getRouteStates());
        } finally {
            // Closing in finally makes sure the context shuts down even after a failed assertion;
            // the checks below then run on the closed harness.
            h.close();
        }
        // Stopping the context removes its routes too, but keeps their graph versions.
        assertTrue(Files.exists(dir.resolve("c.v1.json")));
        assertTrue(h.exporter.events.stream().anyMatch(e -> e.getType().equals("AGENT_STOPPED")));
    }
}
