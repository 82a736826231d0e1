/*
 * Lays out nodes depth-first from the root and records each box's top-left corner by node id, then
 * draws edges from those recorded positions, so edges are resolved only after the whole layout is
 * done. Nodes not reachable from the root get no box. Edge lines are placed before the boxes in
 * the output, so boxes paint over lines.
 */
package com.zennorex.core.diagram;

import com.zennorex.common.graph.RouteEdge;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.graph.RouteNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a route graph as a plain SVG for debugging: one box per node, indented by nesting
 * depth, and a line per edge between nodes of the graph. Cross-route edges are drawn as an arrow
 * label beside their source.
 */
public final class DebugSvgRenderer {

    private static final int ROW = 40;
    private static final int INDENT = 30;
    private static final int BOX_WIDTH = 320;
    private static final int BOX_HEIGHT = 26;

    private DebugSvgRenderer() {}

    public static String render(RouteGraph graph) {
        // Maps a node id to the {x, y} of its box; its size is also the number of rows placed so
        // far.
        Map<String, int[]> positions = new HashMap<>();
        StringBuilder boxes = new StringBuilder();
        if (graph.getRoot() != null) {
            layout(graph.getRoot(), 0, positions, boxes);
        }

        StringBuilder lines = new StringBuilder();
        for (RouteEdge edge : graph.getEdges()) {
            int[] from = positions.get(edge.getSource());
            int[] to = positions.get(edge.getTarget());
            // An edge whose source was not reached from the root is skipped entirely.
            if (from == null) continue;
            // A target with no box, such as an endpoint in another route, gets a red label just
            // right of the source box instead of a line.
            if (to == null) {
                lines.append(String.format("<text x=\"%d\" y=\"%d\" fill=\"#a33\">&#8594; %s</text>%n",
                        from[0] + BOX_WIDTH + 10, from[1] + 17, escape(edge.getTarget())));
                continue;
            }
            String color = edge.getType() == RouteEdge.EdgeType.ERROR ? "#c00"
                    : edge.getType() == RouteEdge.EdgeType.BRANCH ? "#06c" : "#555";
            // The line runs from the bottom of the source box to the top of the target box, 5 px
            // in from each box's left edge.
            lines.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"%s\"/>%n",
                    from[0] + 5, from[1] + BOX_HEIGHT, to[0] + 5, to[1], color));
        }

        // One row per node plus a margin: 3 nodes give 3 * 40 + 60 = 180.
        int height = positions.size() * ROW + 60;
        return String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"900\" height=\"%d\" "
                        + "font-family=\"monospace\" font-size=\"12\">%n"
                        + "<text x=\"10\" y=\"20\" font-weight=\"bold\">%s</text>%n%s%s</svg>%n",
                height, escape(graph.getRouteId()), lines, boxes);
    }

    private static void layout(RouteNode node, int depth, Map<String, int[]> positions, StringBuilder out) {
        // The row is the count of nodes placed before this one, so preorder gives every node its
        // own row; e.g. the third node placed, at depth 2, sits at x = 10 + 60 = 70, y = 40 + 2 *
        // 40 = 120.
        int x = 10 + depth * INDENT;
        int y = 40 + positions.size() * ROW;
        positions.put(node.getId(), new int[]{x, y});
        out.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#eef\" stroke=\"#336\"/>%n",
                x, y, BOX_WIDTH, BOX_HEIGHT));
        out.append(String.format("<text x=\"%d\" y=\"%d\">%s [%s]</text>%n",
                x + 6, y + 17, escape(node.getLabel()), node.getType()));
        for (RouteNode child : node.getChildren()) {
            layout(child, depth + 1, positions, out);
        }
    }

    private static String escape(String s) {
        // A null label or id renders as empty text.
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
