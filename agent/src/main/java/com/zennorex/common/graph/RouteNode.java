/*
 * Mutable bean for one step of a route graph. Nested steps are held as child nodes in insertion
 * order, so serialising a single node writes its whole subtree. Under NON_EMPTY inclusion, null or
 * empty strings, an empty property map and an empty child list are all left out of the JSON.
 */
package com.zennorex.common.graph;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a route graph. Children hold the nested steps, so the root node carries the whole
 * tree.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RouteNode {

    private String id;
    private NodeType type;
    private String label;
    private String description;
    private String endpointUri;
    private String expression;
    private boolean dynamic;
    /**
     * A LinkedHashMap, so properties serialise in the order they were added.
     */
    private Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Children keep their insertion order. addChild checks for neither duplicates nor cycles, so
     * adding the same node twice writes it twice.
     */
    private List<RouteNode> children = new ArrayList<>();

    public RouteNode() {}

    public RouteNode(String id, NodeType type, String label) {
        this.id = id;
        this.type = type;
        this.label = label;
    }

    /**
     * Appends to whichever list the node currently holds. After setChildren, that is the caller's
     * list; after setChildren(null), this call throws NullPointerException.
     */
    public void addChild(RouteNode child) {
        children.add(child);
    }

    public void addProperty(String key, String value) {
        // Adding an existing key replaces its value but keeps the key in its original position.
        properties.put(key, value);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public NodeType getType() { return type; }
    public void setType(NodeType type) { this.type = type; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getEndpointUri() { return endpointUri; }
    public void setEndpointUri(String endpointUri) { this.endpointUri = endpointUri; }

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }

    public boolean isDynamic() { return dynamic; }
    public void setDynamic(boolean dynamic) { this.dynamic = dynamic; }

    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this node.
     */
    public List<RouteNode> getChildren() { return children; }
    public void setChildren(List<RouteNode> children) { this.children = children; }
}
