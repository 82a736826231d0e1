/*
 * Mutable bean for one edge of a route graph. Jackson serialises it and leaves out null fields,
 * such as an absent label or type.
 */
package com.zennorex.common.graph;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A directed edge between two node ids of a route graph. A CROSS_ROUTE edge points at an endpoint
 * URI rather than at a node of the same graph.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteEdge {

    /**
     * Classifies the edge. Nothing in this class checks that a type matches its source or target.
     */
    public enum EdgeType { FLOW, BRANCH, ERROR, CROSS_ROUTE }

    private String source;
    private String target;
    private String label;
    private EdgeType type;

    /**
     * The no-argument constructor and the setters let Jackson build edges when reading JSON.
     */
    public RouteEdge() {}

    /**
     * Creates an unlabelled edge. The label stays null and is therefore left out of the JSON.
     */
    public RouteEdge(String source, String target, EdgeType type) {
        this(source, target, null, type);
    }

    public RouteEdge(String source, String target, String label, EdgeType type) {
        this.source = source;
        this.target = target;
        this.label = label;
        this.type = type;
    }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public EdgeType getType() { return type; }
    public void setType(EdgeType type) { this.type = type; }
}
