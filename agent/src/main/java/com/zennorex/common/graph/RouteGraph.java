/*
 * Holds one route's topology as a tree of RouteNode objects under root, plus a separate edge list
 * and error-handler metadata, and converts it to and from JSON with a shared pretty-printing
 * mapper. Nodes are not stored; getNodes flattens the tree on demand, and both node accessors are
 * JSON-ignored, so the JSON carries only root, edges and the scalar fields.
 */
package com.zennorex.common.graph;

import com.zennorex.common.json.ZennorexJson;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracted route graph -- the full topology of a single route.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteGraph {

    /**
     * One mapper is shared by every instance for both toJson and fromJson.
     */
    private static final ObjectMapper MAPPER = ZennorexJson.prettyMapper();

    /**
     * Because of NON_NULL on the class, any of these fields left null is left out of the JSON.
     */
    private String routeId;
    private String description;
    private Instant extractedAt;
    private int version;
    private RouteNode root;
    private List<RouteEdge> edges = new ArrayList<>();

    // Error handling metadata
    private String errorHandlerType;
    private String errorHandlerEndpoint;

    /**
     * Jackson uses this constructor in fromJson, so version stays 0 and extractedAt null until the
     * JSON sets them.
     */
    public RouteGraph() {}

    /**
     * Stamps the extraction time and starts the version at 1.
     */
    public RouteGraph(String routeId) {
        this.routeId = routeId;
        this.extractedAt = Instant.now();
        this.version = 1;
    }

    /**
     * Appends to whatever list setEdges last installed.
     */
    public void addEdge(RouteEdge edge) {
        this.edges.add(edge);
    }

    public String toJson() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }

    public static RouteGraph fromJson(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, RouteGraph.class);
    }

    // --- Getters & setters ---

    public String getRouteId() { return routeId; }
    public void setRouteId(String routeId) { this.routeId = routeId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public Instant getExtractedAt() { return extractedAt; }
    public void setExtractedAt(Instant extractedAt) { this.extractedAt = extractedAt; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public RouteNode getRoot() { return root; }
    public void setRoot(RouteNode root) { this.root = root; }

    @JsonIgnore
    public List<RouteNode> getNodes() {
        // Pre-order walk, parent before children: a root A with children B (which has child C) and
        // D yields A, B, C, D. An empty root gives an empty list.
        List<RouteNode> result = new ArrayList<>();
        if (root != null) {
            collectNodes(root, result);
        }
        return result;
    }

    private void collectNodes(RouteNode node, List<RouteNode> result) {
        result.add(node);
        for (RouteNode child : node.getChildren()) {
            collectNodes(child, result);
        }
    }

    @JsonIgnore
    public void setNodes(List<RouteNode> nodes) {
        // Nodes are derived from root; nothing to set.
    }

    public List<RouteEdge> getEdges() { return edges; }
    public void setEdges(List<RouteEdge> edges) { this.edges = edges; }

    public String getErrorHandlerType() { return errorHandlerType; }
    public void setErrorHandlerType(String errorHandlerType) { this.errorHandlerType = errorHandlerType; }

    public String getErrorHandlerEndpoint() { return errorHandlerEndpoint; }
    public void setErrorHandlerEndpoint(String errorHandlerEndpoint) { this.errorHandlerEndpoint = errorHandlerEndpoint; }

}
