/*
 * Versions are found by listing the directory and parsing file names, so manifest.json is only an
 * output and is rebuilt from the graph files themselves. Each write hashes the graph, compares it
 * with the newest stored file, and either reuses that file's version or writes the next one and
 * trims old files. The public methods are synchronized on the instance, so one manager never
 * interleaves writes to the files.
 */
package com.zennorex.core.diagram;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.json.ZennorexJson;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps route graphs as versioned files {@code <routeId>.v<N>.json} in the diagram directory.
 * A new version is written only when the graph's content hash (everything but extractedAt and
 * version) differs from the newest stored one, so unchanged routes keep their version across
 * restarts.
 */
public class RouteGraphVersionManager {

    /**
     * Group 1 is the file base and group 2 the version, e.g. "orders.v12.json" gives "orders" and
     * 12; a base with dots still parses because the suffix is anchored at the end.
     */
    private static final Pattern VERSION_FILE = Pattern.compile("(.+)\\.v(\\d+)\\.json");

    /** Outcome of one write: the graph's content hash and whether a new version file was made. */
    public static class WriteResult {
        private final String hash;
        private final boolean newVersion;

        WriteResult(String hash, boolean newVersion) {
            this.hash = hash;
            this.newVersion = newVersion;
        }

        public String getHash() { return hash; }
        public boolean isNewVersion() { return newVersion; }
    }

    private record StoredVersion(int version, Path file) {}

    /**
     * Writes the graph as a new version unless its content equals the newest stored version.
     * The graph's version is set to the version it is stored under. With retention above 0 only
     * the newest {@code retention} versions are kept.
     */
    public synchronized WriteResult writeVersionedGraph(RouteGraph graph, Path dir, int retention) throws IOException {
        String hash = contentHash(graph);
        List<StoredVersion> versions = listVersions(graph.getRouteId(), dir);
        if (!versions.isEmpty()) {
            StoredVersion newest = versions.get(versions.size() - 1);
            // The newest file is read back and hashed the same way, so an unchanged graph takes
            // that version number and nothing is written.
            if (hash.equals(contentHash(RouteGraph.fromJson(Files.readString(newest.file()))))) {
                graph.setVersion(newest.version());
                return new WriteResult(hash, false);
            }
        }
        // The next number follows the highest stored version, not the count: with v3 and v4 left
        // on disk the next file is v5.
        int version = versions.isEmpty() ? 1 : versions.get(versions.size() - 1).version() + 1;
        graph.setVersion(version);
        Path file = dir.resolve(fileBase(graph.getRouteId()) + ".v" + version + ".json");
        Files.writeString(file, graph.toJson());
        // Added to the list so the new file counts toward retention.
        versions.add(new StoredVersion(version, file));
        if (retention > 0) {
            // The list is sorted oldest first, so the first size minus retention entries are
            // deleted: with retention 3 and v1 to v5, v1 and v2 go.
            for (int i = 0; i < versions.size() - retention; i++) {
                Files.deleteIfExists(versions.get(i).file());
            }
        }
        return new WriteResult(hash, true);
    }

    /** Writes manifest.json: for every route its latest version and its stored versions. */
    public synchronized void writeManifest(Path dir) throws IOException {
        Map<String, List<Map<String, Object>>> byRoute = new TreeMap<>();
        // Covers version files of every route in the directory.
        for (Path file : versionFiles(dir)) {
            RouteGraph graph = RouteGraph.fromJson(Files.readString(file));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("version", graph.getVersion());
            entry.put("file", file.getFileName().toString());
            entry.put("hash", contentHash(graph));
            entry.put("extractedAt", graph.getExtractedAt());
            // Grouped by the route id stored in the file, not by the file base, so ids whose
            // characters were replaced are listed under their real id.
            byRoute.computeIfAbsent(graph.getRouteId(), k -> new ArrayList<>()).add(entry);
        }
        Map<String, Object> routes = new LinkedHashMap<>();
        byRoute.forEach((routeId, entries) -> {
            // Sorted by version ascending, so the last entry is the latest; every list has at
            // least one entry, since it is created on its first add.
            entries.sort((a, b) -> Integer.compare((int) a.get("version"), (int) b.get("version")));
            Map<String, Object> route = new LinkedHashMap<>();
            route.put("latestVersion", entries.get(entries.size() - 1).get("version"));
            route.put("versions", entries);
            routes.put(routeId, route);
        });
        // byRoute is a TreeMap, so routes appear sorted by id; the manifest is overwritten on
        // every call.
        Files.writeString(dir.resolve("manifest.json"),
                ZennorexJson.prettyMapper().writeValueAsString(Map.of("routes", routes)));
    }

    /** Deletes every stored version of the route. */
    public synchronized void deleteAllVersions(String routeId, Path dir) throws IOException {
        for (StoredVersion v : listVersions(routeId, dir)) {
            Files.deleteIfExists(v.file());
        }
    }

    private List<StoredVersion> listVersions(String routeId, Path dir) throws IOException {
        String base = fileBase(routeId);
        List<StoredVersion> versions = new ArrayList<>();
        for (Path file : versionFiles(dir)) {
            Matcher m = VERSION_FILE.matcher(file.getFileName().toString());
            if (m.matches() && m.group(1).equals(base)) {
                versions.add(new StoredVersion(Integer.parseInt(m.group(2)), file));
            }
        }
        versions.sort((a, b) -> Integer.compare(a.version(), b.version()));
        return versions;
    }

    private static List<Path> versionFiles(Path dir) throws IOException {
        // A missing directory reads as no versions instead of an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> VERSION_FILE.matcher(f.getFileName().toString()).matches()).toList();
        }
    }

    /** Route ids may hold characters that file names cannot. */
    private static String fileBase(String routeId) {
        // E.g. "route/orders:1" becomes "route_orders_1".
        return routeId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    static String contentHash(RouteGraph graph) throws IOException {
        ObjectNode tree = ZennorexJson.mapper().valueToTree(graph);
        // These fields change on every extraction or write, so removing them lets the hash depend
        // on graph content alone.
        tree.remove("extractedAt");
        tree.remove("version");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(ZennorexJson.mapper().writeValueAsString(tree).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
