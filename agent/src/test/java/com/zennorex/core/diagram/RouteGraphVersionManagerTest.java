/*
 * Checks that writing a route graph creates a new numbered version only when the graph's content
 * changes, and checks the manifest, the retention limit and deletion. Each test builds graphs with
 * graph(label) and writes them through one RouteGraphVersionManager into the JUnit temporary
 * directory. It then asserts on the returned results, on the version stamped onto the graph, or on
 * the file names that files() lists.
 */
package com.zennorex.core.diagram;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.common.graph.NodeType;
import com.zennorex.common.graph.RouteEdge;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.graph.RouteNode;
import com.zennorex.common.json.ZennorexJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RouteGraphVersionManagerTest {

    @TempDir
    Path dir;

    /**
     * Builds a two-node route "orders" whose only varying content is the log node's label, so two
     * calls with the same label give graphs that should hash the same.
     */
    private static RouteGraph graph(String label) {
        RouteGraph graph = new RouteGraph("orders");
        RouteNode from = new RouteNode("from1", NodeType.DIRECT, "direct:orders");
        RouteNode log = new RouteNode("log1", NodeType.LOG, label);
        from.addChild(log);
        graph.setRoot(from);
        graph.addEdge(new RouteEdge("from1", "log1", RouteEdge.EdgeType.FLOW));
        return graph;
    }

    /**
     * Returns bare file names sorted, so assertions compare against a fixed order whatever order
     * the directory lists them in; try-with-resources closes the stream because Files.list holds
     * the directory open.
     */
    private List<String> files() throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void newVersionOnlyWhenContentChanges() throws Exception {
        RouteGraphVersionManager manager = new RouteGraphVersionManager();
        var first = manager.writeVersionedGraph(graph("log: a"), dir, 0);
        RouteGraph same = graph("log: a");
        // Moving the extraction time 60 seconds shows the timestamp is not part of the hash: the
        // write reports no new version, the hash is unchanged, and the graph is given the existing
        // version 1.
        same.setExtractedAt(same.getExtractedAt().plusSeconds(60));
        var second = manager.writeVersionedGraph(same, dir, 0);
        assertTrue(first.isNewVersion());
        assertFalse(second.isNewVersion());
        assertEquals(first.getHash(), second.getHash());
        assertEquals(1, same.getVersion());

        RouteGraph changed = graph("log: b");
        var third = manager.writeVersionedGraph(changed, dir, 0);
        assertTrue(third.isNewVersion());
        assertNotEquals(first.getHash(), third.getHash());
        assertEquals(2, changed.getVersion());

        // After one rewrite and one real change, the manifest lists latestVersion 2 and exactly
        // two versions, since the unchanged rewrite added none; retention 0 here kept both files.
        manager.writeManifest(dir);
        JsonNode manifest = ZennorexJson.mapper().readTree(dir.resolve("manifest.json").toFile());
        assertEquals(2, manifest.path("routes").path("orders").path("latestVersion").asInt());
        assertEquals(2, manifest.path("routes").path("orders").path("versions").size());
    }

    @Test
    void retentionKeepsTheNewestAndDeleteRemovesAll() throws Exception {
        RouteGraphVersionManager manager = new RouteGraphVersionManager();
        // With retention 2, three distinct labels produce versions 1, 2 and 3, and only the
        // oldest, v1, is removed.
        for (String label : List.of("a", "b", "c")) {
            manager.writeVersionedGraph(graph(label), dir, 2);
        }
        assertEquals(List.of("orders.v2.json", "orders.v3.json"), files());

        // Nothing else was written in this test, so an empty listing shows every version file of
        // the route is gone.
        manager.deleteAllVersions("orders", dir);
        assertEquals(List.of(), files());
    }

}
