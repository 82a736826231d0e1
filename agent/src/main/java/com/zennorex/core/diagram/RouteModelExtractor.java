/*
 * Turns the route definitions of a Camel context into graph objects, one RouteGraph per route, and
 * writes each one to an output directory through a version manager, with a manifest after all
 * routes and an optional SVG per route. extractAndExport drives the run. extractRoute builds one
 * tree: the FROM node is the root, the main flow hangs below it as a chain, and exception and
 * completion handlers are attached to it afterwards. Each processor definition goes through
 * processDefinition, which tries a fixed sequence of type-specific handlers and falls back to a
 * generic node. Container handlers recurse through processChildren. The nodeCounter field is
 * shared by every node-creating method and is reset at the start of each route.
 */
package com.zennorex.core.diagram;

import com.zennorex.common.graph.NodeType;
import com.zennorex.common.graph.RouteEdge;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.graph.RouteNode;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.CamelContext;
import org.apache.camel.model.AggregateDefinition;
import org.apache.camel.model.BeanDefinition;
import org.apache.camel.model.CatchDefinition;
import org.apache.camel.model.ChoiceDefinition;
import org.apache.camel.model.CircuitBreakerDefinition;
import org.apache.camel.model.DelayDefinition;
import org.apache.camel.model.DynamicRouterDefinition;
import org.apache.camel.model.EnrichDefinition;
import org.apache.camel.model.FilterDefinition;
import org.apache.camel.model.FinallyDefinition;
import org.apache.camel.model.IdempotentConsumerDefinition;
import org.apache.camel.model.LoadBalanceDefinition;
import org.apache.camel.model.LogDefinition;
import org.apache.camel.model.LoopDefinition;
import org.apache.camel.model.MarshalDefinition;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.MulticastDefinition;
import org.apache.camel.model.OnCompletionDefinition;
import org.apache.camel.model.OnExceptionDefinition;
import org.apache.camel.model.OnFallbackDefinition;
import org.apache.camel.model.PollEnrichDefinition;
import org.apache.camel.model.ProcessDefinition;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RecipientListDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.RoutingSlipDefinition;
import org.apache.camel.model.SetBodyDefinition;
import org.apache.camel.model.SetHeaderDefinition;
import org.apache.camel.model.SplitDefinition;
import org.apache.camel.model.ThrottleDefinition;
import org.apache.camel.model.ToDefinition;
import org.apache.camel.model.ToDynamicDefinition;
import org.apache.camel.model.TransformDefinition;
import org.apache.camel.model.TryDefinition;
import org.apache.camel.model.UnmarshalDefinition;
import org.apache.camel.model.WhenDefinition;
import org.apache.camel.model.WireTapDefinition;
import org.apache.camel.model.language.ExpressionDefinition;

/**
 * Extracts route graph data from Camel route definitions.
 * Walks the {@link ModelCamelContext} route definition tree
 * and exports each route as a versioned {@link RouteGraph}.
 */
public class RouteModelExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(RouteModelExtractor.class);

    private final ZennorexAgentConfig config;
    /**
     * Source of generated node IDs of the form "node-N"; extractRoute resets it to 0, so generated
     * IDs start again at node-1 for each route and are unique only within one route's extraction.
     */
    private final AtomicInteger nodeCounter = new AtomicInteger(0);
    /**
     * One instance per extractor: every versioned write and the manifest call in extractAndExport
     * go to this same object, and getVersionManager exposes it to callers.
     */
    private final RouteGraphVersionManager versionManager = new RouteGraphVersionManager();

    public RouteModelExtractor(ZennorexAgentConfig config) {
        this.config = config;
    }

    /** Returns the version manager. */
    public RouteGraphVersionManager getVersionManager() {
        return versionManager;
    }

    /**
     * Extracts all routes from the given CamelContext and writes versioned
     * route graphs to the configured output directory.
     * Also writes a manifest.json with all route graph versions.
     */
    public List<RouteGraph> extractAndExport(CamelContext camelContext) {
        // Every early exit below returns this list while it is still empty, so callers get an
        // empty list rather than null when nothing could be extracted.
        List<RouteGraph> graphs = new ArrayList<>();

        List<RouteDefinition> routeDefs;
        try {
            // Only a ModelCamelContext exposes route definitions; the check sits inside the try so
            // that an exception thrown by getRouteDefinitions is also logged and treated as "no
            // routes".
            if (!(camelContext instanceof ModelCamelContext modelContext)) {
                LOG.warn("Zennorex: CamelContext is not a ModelCamelContext, cannot extract route definitions");
                return graphs;
            }
            routeDefs = modelContext.getRouteDefinitions();
        } catch (Exception e) {
            LOG.warn("Zennorex: Could not access route definitions", e);
            return graphs;
        }

        // Returns before the output directory is touched, so a context without routes creates no
        // directory and writes no manifest.
        if (routeDefs.isEmpty()) {
            LOG.info("Zennorex: No route definitions found");
            return graphs;
        }

        Path outputDir = Paths.get(config.getDiagramOutputDir());
        try {
            // Creates any missing parent directories as well; if this fails, no route is extracted
            // at all, because every later write depends on the directory.
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            LOG.error("Zennorex: Failed to create diagram output directory: {}", outputDir, e);
            return graphs;
        }

        // Read once and passed to every writeVersionedGraph call, so all routes in a run share the
        // same retention setting.
        int retention = config.getDiagramRetention();

        for (RouteDefinition routeDef : routeDefs) {
            try {
                RouteGraph graph = extractRoute(routeDef);
                // The graph is added before it is written, so if the write or the SVG step throws,
                // the graph still appears in the returned list even though its export failed.
                graphs.add(graph);

                // Write versioned graph
                RouteGraphVersionManager.WriteResult result =
                        versionManager.writeVersionedGraph(graph, outputDir, retention);
                LOG.info("Zennorex: Route graph exported: {} (hash={}, new={})",
                        graph.getRouteId(), result.getHash(), result.isNewVersion());

                // Optional debug SVG
                if (config.isDebugSvg()) {
                    // The file name is built from the route ID, so two routes with the same ID
                    // write to the same SVG file and the later one overwrites the earlier one.
                    String svgContent = DebugSvgRenderer.render(graph);
                    Path svgPath = outputDir.resolve(graph.getRouteId() + ".svg");
                    Files.writeString(svgPath, svgContent);
                    LOG.info("Zennorex: Debug SVG exported: {}", svgPath);
                }
            } catch (Exception e) {
                // A failure is logged and only skips this route; the loop goes on with the
                // remaining definitions.
                LOG.warn("Zennorex: Failed to extract route: {}", routeDef.getRouteId(), e);
            }
        }

        // Write manifest
        try {
            // Runs after the loop even if some routes failed, so the manifest is written from
            // whatever the version manager received during this run and earlier calls on the same
            // instance.
            versionManager.writeManifest(outputDir);
            LOG.info("Zennorex: Manifest written to {}", outputDir.resolve("manifest.json"));
        } catch (IOException e) {
            LOG.warn("Zennorex: Failed to write manifest", e);
        }

        return graphs;
    }

    /**
     * Extracts a single route definition into a RouteGraph tree.
     */
    public RouteGraph extractRoute(RouteDefinition routeDef) {
        // Resetting here makes the generated IDs repeatable: a route whose from, log and to have
        // no explicit IDs always gets node-1, node-2 and node-3 in that order.
        nodeCounter.set(0);
        RouteGraph graph = new RouteGraph(routeDef.getRouteId());
        graph.setDescription(routeDef.getDescriptionText());

        // The root is created first, so if its input has no explicit ID it takes node-1.
        RouteNode fromNode = createFromNode(routeDef);
        graph.setRoot(fromNode);

        // Errors while reading this metadata are swallowed inside the call, so a failure here
        // never stops the graph from being built.
        extractErrorHandlerMetadata(routeDef, graph);

        PartitionedOutputs partitioned = partitionOutputs(routeDef);

        // The main flow is numbered before any handler, so handler nodes get the higher generated
        // IDs.
        processChildren(partitioned.mainFlow, fromNode, graph);

        // Handlers are attached directly to the root with their own edge instead of joining the
        // main chain, so they appear as side branches of the FROM node.
        for (OnExceptionDefinition onEx : partitioned.exceptionHandlers) {
            RouteNode onExNode = processDefinition(onEx, graph);
            if (onExNode != null) {
                fromNode.addChild(onExNode);
                // onException edges are typed ERROR, while the onCompletion edges below are typed
                // FLOW.
                graph.addEdge(new RouteEdge(fromNode.getId(), onExNode.getId(), "onException", RouteEdge.EdgeType.ERROR));
            }
        }

        for (OnCompletionDefinition onComp : partitioned.completionHandlers) {
            RouteNode onCompNode = processDefinition(onComp, graph);
            if (onCompNode != null) {
                fromNode.addChild(onCompNode);
                graph.addEdge(new RouteEdge(fromNode.getId(), onCompNode.getId(), "onCompletion", RouteEdge.EdgeType.FLOW));
            }
        }

        return graph;
    }

    /** Creates the FROM trigger node for a route definition. */
    private RouteNode createFromNode(RouteDefinition routeDef) {
        // Assumes the route has an input; getInput() is dereferenced here without a null check.
        String fromUri = routeDef.getInput().getEndpointUri();
        // Preserve explicit ID if set
        String fromId = routeDef.getInput().getId();
        // An explicit input ID is used as-is and consumes no counter value; otherwise the counter
        // supplies one. Either way the type comes from classifyEndpoint, so "seda:orders" yields
        // SEDA.
        RouteNode fromNode = fromId != null
                ? new RouteNode(fromId, classifyEndpoint(fromUri), fromUri)
                : createNode(classifyEndpoint(fromUri), fromUri);
        // The URI is stored both as the label and as the endpoint URI, so renderers can read
        // either one.
        fromNode.setEndpointUri(fromUri);
        String fromDesc = routeDef.getInput().getDescriptionText();
        if (fromDesc != null && !fromDesc.isEmpty()) {
            fromNode.setDescription(fromDesc);
        }
        return fromNode;
    }

    /** Extracts error handler metadata from the route definition's error handler factory. */
    private void extractErrorHandlerMetadata(RouteDefinition routeDef, RouteGraph graph) {
        try {
            Object factory = routeDef.getErrorHandlerFactory();
            if (factory != null) {
                // The factory's class simple name decides everything that follows; no Camel type
                // is checked directly.
                String simpleName = factory.getClass().getSimpleName();
                // Skip ref and default error handlers
                if (!simpleName.contains("Ref") && !simpleName.contains("Default")) {
                    // Strips the suffixes to get a short type name, for example
                    // "DeadLetterChannelBuilder" becomes "DeadLetterChannel". A name that contains
                    // "Ref" or "Default" never reaches this line.
                    graph.setErrorHandlerType(simpleName.replace("Builder", "").replace("Definition", ""));
                    try {
                        // Looked up by reflection so that any factory class with a public
                        // getDeadLetterUri() contributes its endpoint; a missing method leaves the
                        // type set and the endpoint unset.
                        Method m = factory.getClass().getMethod("getDeadLetterUri");
                        Object uri = m.invoke(factory);
                        // Only a String result is stored; a null or non-String return value is
                        // ignored.
                        if (uri instanceof String s) {
                            graph.setErrorHandlerEndpoint(s);
                        }
                    } catch (NoSuchMethodException e) {
                        // Not a DeadLetterChannel builder, that's fine
                    }
                }
            }
        } catch (Exception e) {
            // Also catches failures from invoke itself; by then the type may already be set, so a
            // graph can carry a type without an endpoint.
            LOG.debug("Zennorex: Could not extract error handler metadata", e);
        }
    }

    /** Holds partitioned outputs for main flow, error handlers, and completion handlers. */
    private record PartitionedOutputs(
            List<ProcessorDefinition<?>> mainFlow,
            List<OnExceptionDefinition> exceptionHandlers,
            List<OnCompletionDefinition> completionHandlers) {}

    /**
     * Partitions route outputs into main flow, exception handlers, and completion handlers,
     * so the handlers can be attached as children of the FROM node.
     */
    private PartitionedOutputs partitionOutputs(RouteDefinition routeDef) {
        List<ProcessorDefinition<?>> mainFlow = new ArrayList<>();
        List<OnExceptionDefinition> exceptionHandlers = new ArrayList<>();
        List<OnCompletionDefinition> completionHandlers = new ArrayList<>();

        // Keeps the source order inside each of the three lists and drops nothing, so every
        // top-level output ends up in exactly one of them.
        for (ProcessorDefinition<?> output : routeDef.getOutputs()) {
            if (output instanceof OnExceptionDefinition onEx) {
                exceptionHandlers.add(onEx);
            } else if (output instanceof OnCompletionDefinition onComp) {
                completionHandlers.add(onComp);
            } else {
                mainFlow.add(output);
            }
        }

        return new PartitionedOutputs(mainFlow, exceptionHandlers, completionHandlers);
    }

    /**
     * Dispatches a processor definition to the appropriate handler.
     * The first handler that recognizes the definition wins.
     */
    private RouteNode processDefinition(ProcessorDefinition<?> definition, RouteGraph graph) {
        // Container/branching EIPs (have outputs that need recursive traversal)
        RouteNode node;
        // The order of these checks decides the node type a definition gets: the first non-null
        // result returns at once, so a definition matched by an earlier handler never reaches a
        // later one.
        if ((node = processContainerDefinition(definition, graph)) != null) return node;
        if ((node = processErrorHandlingDefinition(definition, graph)) != null) return node;

        // Endpoint sends
        if ((node = processSendDefinition(definition, graph)) != null) return node;

        // Expression-holding EIPs (leaf nodes with expressions)
        if ((node = processExpressionDefinition(definition)) != null) return node;

        // Simple/leaf processors
        if ((node = processSimpleDefinition(definition)) != null) return node;

        // Fallback: generic processor node
        node = createNode(definition, NodeType.PROCESSOR, definition.getShortName());
        // The generic fallback still recurses into outputs, so children of unrecognised container
        // EIPs are kept as a chain below a PROCESSOR node labelled with the short name.
        if (!definition.getOutputs().isEmpty()) {
            processChildren(definition.getOutputs(), node, graph);
        }
        return node;
    }

    /** Handles EIP container types that have child outputs requiring recursive traversal. */
    private RouteNode processContainerDefinition(ProcessorDefinition<?> definition, RouteGraph graph) {
        if (definition instanceof ChoiceDefinition choice) {
            return processChoice(choice, graph);
        }
        if (definition instanceof SplitDefinition split) {
            return processSplit(split, graph);
        }
        if (definition instanceof MulticastDefinition multicast) {
            return processMulticast(multicast, graph);
        }
        if (definition instanceof RecipientListDefinition<?> recipientList) {
            return processRecipientList(recipientList, graph);
        }
        if (definition instanceof LoopDefinition loop) {
            // Loop, aggregate, filter and idempotentConsumer share one pattern: a node keeping the
            // definition's ID and description, the expression text when present, and the outputs
            // chained below it.
            RouteNode loopNode = createNode(definition, NodeType.EIP_LOOP, "loop");
            setExpressionIfPresent(loopNode, loop.getExpression());
            processChildren(loop.getOutputs(), loopNode, graph);
            return loopNode;
        }
        if (definition instanceof AggregateDefinition agg) {
            RouteNode aggNode = createNode(definition, NodeType.EIP_AGGREGATE, "aggregate");
            setExpressionIfPresent(aggNode, agg.getExpression());
            processChildren(agg.getOutputs(), aggNode, graph);
            return aggNode;
        }
        if (definition instanceof FilterDefinition filter) {
            RouteNode filterNode = createNode(definition, NodeType.EIP_FILTER, "filter");
            setExpressionIfPresent(filterNode, filter.getExpression());
            processChildren(filter.getOutputs(), filterNode, graph);
            return filterNode;
        }
        if (definition instanceof IdempotentConsumerDefinition idem) {
            RouteNode idemNode = createNode(definition, NodeType.EIP_IDEMPOTENT_CONSUMER, "idempotentConsumer");
            setExpressionIfPresent(idemNode, idem.getExpression());
            processChildren(idem.getOutputs(), idemNode, graph);
            return idemNode;
        }
        if (definition instanceof LoadBalanceDefinition lb) {
            return processLoadBalance(lb, graph);
        }
        if (definition instanceof CircuitBreakerDefinition cb) {
            return processCircuitBreaker(cb, graph);
        }
        return null;
    }

    /** Handles error handling / structural container types. */
    private RouteNode processErrorHandlingDefinition(ProcessorDefinition<?> definition, RouteGraph graph) {
        if (definition instanceof TryDefinition tryDef) {
            return processTryCatch(tryDef, graph);
        }
        if (definition instanceof OnExceptionDefinition onEx) {
            // Built without the definition, so this node always gets a generated ID even when the
            // onException has an explicit one; the label shows the exception list's string form.
            RouteNode onExNode = createNode(NodeType.ON_EXCEPTION, "onException: " + onEx.getExceptions());
            processChildren(definition.getOutputs(), onExNode, graph);
            return onExNode;
        }
        if (definition instanceof OnCompletionDefinition) {
            RouteNode onCompNode = createNode(NodeType.ON_COMPLETION, "onCompletion");
            processChildren(definition.getOutputs(), onCompNode, graph);
            return onCompNode;
        }
        return null;
    }

    /** Handles endpoint send types (to, wireTap, toD). */
    private RouteNode processSendDefinition(ProcessorDefinition<?> definition, RouteGraph graph) {
        if (definition instanceof ToDefinition to) {
            return processTo(to, graph);
        }
        if (definition instanceof WireTapDefinition<?> wireTap) {
            // Wire taps become leaf nodes: none of their outputs are traversed, and the tap URI is
            // kept both in the label and as the endpoint URI.
            String tapUri = wireTap.getUri();
            RouteNode tapNode = createNode(definition, NodeType.EIP_WIRE_TAP, "wireTap: " + tapUri);
            tapNode.setEndpointUri(tapUri);
            return tapNode;
        }
        if (definition instanceof ToDynamicDefinition toD) {
            // Marked dynamic because the URI can contain expressions; it is stored unresolved,
            // exactly as written in the definition.
            RouteNode toDNode = createNode(definition, NodeType.TO_DYNAMIC, "toD: " + toD.getUri());
            toDNode.setEndpointUri(toD.getUri());
            toDNode.setDynamic(true);
            return toDNode;
        }
        return null;
    }

    /** Handles EIP types that carry expressions as leaf nodes. */
    private RouteNode processExpressionDefinition(ProcessorDefinition<?> definition) {
        // Each EIP in this group becomes a leaf: the expression text is stored on the node, and no
        // outputs are traversed even if the definition has any.
        if (definition instanceof ThrottleDefinition throttle) {
            RouteNode throttleNode = createNode(definition, NodeType.EIP_THROTTLE, "throttle");
            setExpressionIfPresent(throttleNode, throttle.getExpression());
            return throttleNode;
        }
        if (definition instanceof RoutingSlipDefinition<?> routingSlip) {
            RouteNode slipNode = createNode(definition, NodeType.EIP_ROUTING_SLIP, "routingSlip");
            setExpressionIfPresent(slipNode, routingSlip.getExpression());
            return slipNode;
        }
        if (definition instanceof DynamicRouterDefinition<?> dynRouter) {
            RouteNode routerNode = createNode(definition, NodeType.EIP_DYNAMIC_ROUTER, "dynamicRouter");
            setExpressionIfPresent(routerNode, dynRouter.getExpression());
            return routerNode;
        }
        if (definition instanceof DelayDefinition delay) {
            RouteNode delayNode = createNode(definition, NodeType.EIP_DELAY, "delay");
            setExpressionIfPresent(delayNode, delay.getExpression());
            return delayNode;
        }
        if (definition instanceof TransformDefinition transform) {
            RouteNode transformNode = createNode(definition, NodeType.TRANSFORM, "transform");
            setExpressionIfPresent(transformNode, transform.getExpression());
            return transformNode;
        }
        if (definition instanceof EnrichDefinition enrich) {
            RouteNode enrichNode = createNode(definition, NodeType.EIP_ENRICH, "enrich");
            setExpressionIfPresent(enrichNode, enrich.getExpression());
            return enrichNode;
        }
        if (definition instanceof PollEnrichDefinition pollEnrich) {
            RouteNode pollNode = createNode(definition, NodeType.EIP_POLL_ENRICH, "pollEnrich");
            setExpressionIfPresent(pollNode, pollEnrich.getExpression());
            return pollNode;
        }
        return null;
    }

    /** Handles simple leaf processor types. */
    private RouteNode processSimpleDefinition(ProcessorDefinition<?> definition) {
        if (definition instanceof LogDefinition logDef) {
            // Only the label is truncated to 40 characters; the full message is not stored
            // anywhere else on the node.
            return createNode(definition, NodeType.LOG, "log: " + truncate(logDef.getMessage(), 40));
        }
        if (definition instanceof SetHeaderDefinition setHeader) {
            return createNode(definition, NodeType.SET_HEADER, "setHeader: " + setHeader.getName());
        }
        if (definition instanceof SetBodyDefinition) {
            return createNode(definition, NodeType.SET_BODY, "setBody");
        }
        if (definition instanceof MarshalDefinition) {
            return createNode(definition, NodeType.MARSHAL, "marshal");
        }
        if (definition instanceof UnmarshalDefinition) {
            return createNode(definition, NodeType.UNMARSHAL, "unmarshal");
        }
        if (definition instanceof ProcessDefinition process) {
            String ref = process.getRef();
            // A processor without a ref gets the plain label "process", so inline processors
            // cannot be told apart by their label.
            return createNode(definition, NodeType.PROCESSOR, ref != null ? "process: " + ref : "process");
        }
        if (definition instanceof BeanDefinition bean) {
            // Prefers the ref and falls back to the bean type; if both are null, string
            // concatenation gives the label "bean: null".
            String beanRef = "bean: " + (bean.getRef() != null ? bean.getRef() : bean.getBeanType());
            return createNode(definition, NodeType.BEAN, beanRef);
        }
        return null;
    }

    /** Sets the expression text on a node if the expression definition is present. */
    private void setExpressionIfPresent(RouteNode node, ExpressionDefinition expr) {
        if (expr != null) {
            // Stores only the expression text, not the language, so expressions in different
            // languages look the same on the node.
            node.setExpression(expr.getExpression());
        }
    }

    /**
     * The choice node returned here is linked to its predecessor by processChildren; this method
     * adds only the BRANCH edges from the choice to each when and to otherwise.
     */
    private RouteNode processChoice(ChoiceDefinition choice, RouteGraph graph) {
        RouteNode choiceNode = createNode(choice, NodeType.EIP_CHOICE, "choice");

        for (WhenDefinition when : choice.getWhenClauses()) {
            // When nodes have no definition passed in and so always get generated IDs. The label
            // holds at most the first 40 characters of the predicate plus "...", while
            // setExpression keeps the full text; with no expression the label is just "when: ".
            RouteNode whenNode = createNode(NodeType.EIP_WHEN, "when: " +
                    (when.getExpression() != null ? truncate(when.getExpression().getExpression(), 40) : ""));
            if (when.getExpression() != null) {
                whenNode.setExpression(when.getExpression().getExpression());
            }
            graph.addEdge(new RouteEdge(choiceNode.getId(), whenNode.getId(), "when", RouteEdge.EdgeType.BRANCH));
            choiceNode.addChild(whenNode);
            processChildren(when.getOutputs(), whenNode, graph);
        }

        // Otherwise is optional; with none, the choice has only its when branches.
        if (choice.getOtherwise() != null) {
            RouteNode otherwiseNode = createNode(NodeType.EIP_OTHERWISE, "otherwise");
            graph.addEdge(new RouteEdge(choiceNode.getId(), otherwiseNode.getId(), "otherwise", RouteEdge.EdgeType.BRANCH));
            choiceNode.addChild(otherwiseNode);
            processChildren(choice.getOtherwise().getOutputs(), otherwiseNode, graph);
        }

        return choiceNode;
    }

    /**
     * Same steps as the generic container pattern above: an optional expression, then the outputs
     * chained below the split node.
     */
    private RouteNode processSplit(SplitDefinition split, RouteGraph graph) {
        RouteNode splitNode = createNode(split, NodeType.EIP_SPLIT, "split");
        if (split.getExpression() != null) {
            splitNode.setExpression(split.getExpression().getExpression());
        }
        processChildren(split.getOutputs(), splitNode, graph);
        return splitNode;
    }

    private RouteNode processMulticast(MulticastDefinition multicast, RouteGraph graph) {
        RouteNode mcastNode = createNode(multicast, NodeType.EIP_MULTICAST, "multicast");
        processChildren(multicast.getOutputs(), mcastNode, graph);
        return mcastNode;
    }

    /**
     * Always marked dynamic, because recipients come from an expression that is evaluated at
     * runtime and cannot be listed from the model.
     */
    private RouteNode processRecipientList(RecipientListDefinition<?> recipientList, RouteGraph graph) {
        RouteNode rlNode = createNode(recipientList, NodeType.EIP_RECIPIENT_LIST, "recipientList");
        if (recipientList.getExpression() != null) {
            rlNode.setExpression(recipientList.getExpression().getExpression());
        }
        rlNode.setDynamic(true);
        processChildren(recipientList.getOutputs(), rlNode, graph);
        return rlNode;
    }

    private RouteNode processTryCatch(TryDefinition tryDef, RouteGraph graph) {
        RouteNode tryNode = createNode(tryDef, NodeType.DO_TRY, "doTry");

        // Separate catch and finally clauses from the try body;
        // they are added as their own branches below
        List<ProcessorDefinition<?>> tryOutputs = new ArrayList<>();
        for (ProcessorDefinition<?> output : tryDef.getOutputs()) {
            if (output instanceof CatchDefinition || output instanceof FinallyDefinition) {
                continue;
            }
            tryOutputs.add(output);
        }
        processChildren(tryOutputs, tryNode, graph);

        // Each catch clause gets its own ERROR edge from the try node and its own chain of
        // children. The exception list is shown only in the label; no expression is stored.
        if (tryDef.getCatchClauses() != null) {
            for (CatchDefinition catchDef : tryDef.getCatchClauses()) {
                RouteNode catchNode = createNode(NodeType.DO_CATCH,
                        "doCatch: " + catchDef.getExceptions());
                graph.addEdge(new RouteEdge(tryNode.getId(), catchNode.getId(), "catch", RouteEdge.EdgeType.ERROR));
                tryNode.addChild(catchNode);
                processChildren(catchDef.getOutputs(), catchNode, graph);
            }
        }

        if (tryDef.getFinallyClause() != null) {
            RouteNode finallyNode = createNode(NodeType.DO_FINALLY, "doFinally");
            // The finally edge is FLOW rather than ERROR, because the finally block runs on both
            // the success path and the error path.
            graph.addEdge(new RouteEdge(tryNode.getId(), finallyNode.getId(), "finally", RouteEdge.EdgeType.FLOW));
            tryNode.addChild(finallyNode);
            processChildren(tryDef.getFinallyClause().getOutputs(), finallyNode, graph);
        }

        return tryNode;
    }

    /**
     * direct: and seda: sends get their own node types, and every other URI becomes TO. A null URI
     * gives the label "to: unknown" and a null endpoint URI.
     */
    private RouteNode processTo(ToDefinition to, RouteGraph graph) {
        String uri = to.getEndpointUri();
        NodeType type;
        if (uri != null && uri.startsWith("direct:")) {
            type = NodeType.DIRECT;
        } else if (uri != null && uri.startsWith("seda:")) {
            type = NodeType.SEDA;
        } else {
            type = NodeType.TO;
        }

        RouteNode toNode = createNode(to, type, "to: " + (uri != null ? uri : "unknown"));
        toNode.setEndpointUri(uri);

        // Create cross-route edge for direct: and seda: dispatches
        if (uri != null && (type == NodeType.DIRECT || type == NodeType.SEDA)) {
            toNode.addProperty("crossRoute", "true");
            // Edge target is the endpoint URI without query parameters
            String baseEndpoint = uri.split("\\?")[0];
            // For "direct:orders?timeout=5" the target is "direct:orders". This target is an
            // endpoint string, not a node ID, so linking it to the consuming route's FROM node is
            // left to whoever reads the graph; the full URI is kept as the edge label.
            graph.addEdge(new RouteEdge(toNode.getId(), baseEndpoint, uri, RouteEdge.EdgeType.CROSS_ROUTE));
        }

        return toNode;
    }

    /**
     * The balanced outputs are chained one after another, like any other children, so the diagram
     * does not show them as alternatives.
     */
    private RouteNode processLoadBalance(LoadBalanceDefinition lb, RouteGraph graph) {
        RouteNode lbNode = createNode(lb, NodeType.EIP_LOAD_BALANCE, "loadBalance");
        processChildren(lb.getOutputs(), lbNode, graph);
        return lbNode;
    }

    /**
     * Main outputs are processed first, so the fallback node's generated ID is always higher than
     * those of the protected steps.
     */
    private RouteNode processCircuitBreaker(CircuitBreakerDefinition cb, RouteGraph graph) {
        RouteNode cbNode = createNode(cb, NodeType.EIP_CIRCUIT_BREAKER, "circuitBreaker");
        processChildren(cb.getOutputs(), cbNode, graph);

        OnFallbackDefinition fallback = cb.getOnFallback();
        if (fallback != null) {
            // Uses the generic PROCESSOR type with a fixed label, and is joined to the breaker by
            // a BRANCH edge, the same way choice branches are.
            RouteNode fbNode = createNode(NodeType.PROCESSOR, "onFallback");
            graph.addEdge(new RouteEdge(cbNode.getId(), fbNode.getId(), "fallback", RouteEdge.EdgeType.BRANCH));
            cbNode.addChild(fbNode);
            processChildren(fallback.getOutputs(), fbNode, graph);
        }

        return cbNode;
    }

    /**
     * Builds a chain, not a fan: with outputs A, B and C the FLOW edges are parent→A, A→B and B→C,
     * yet all three are added as direct children of the parent. Nested containers therefore hang
     * off their own node and do not continue the sibling chain.
     */
    private void processChildren(List<ProcessorDefinition<?>> outputs, RouteNode parentNode, RouteGraph graph) {
        RouteNode previousSibling = parentNode;

        for (ProcessorDefinition<?> output : outputs) {
            RouteNode childNode = processDefinition(output, graph);
            if (childNode != null) {
                // Edges are added to the graph in traversal order, so the graph's edge list
                // follows a depth-first walk of the definitions.
                graph.addEdge(new RouteEdge(previousSibling.getId(), childNode.getId(), RouteEdge.EdgeType.FLOW));
                parentNode.addChild(childNode);
                previousSibling = childNode;
            }
        }
    }

    private RouteNode createNode(ProcessorDefinition<?> definition, NodeType type, String label) {
        // An explicit definition ID wins and consumes no counter value, so generated numbers can
        // skip nothing but still sit alongside user IDs in the same graph.
        String id = definition != null && definition.getId() != null
                ? definition.getId()
                : "node-" + nodeCounter.incrementAndGet();
        RouteNode node = new RouteNode(id, type, label);

        if (definition != null) {
            String desc = definition.getDescriptionText();
            if (desc != null && !desc.isEmpty()) {
                node.setDescription(desc);
            }
            // Boolean.TRUE.equals treats a null custom-id flag as false, so the property is added
            // only when the flag is set.
            if (Boolean.TRUE.equals(definition.getCustomId())) {
                node.addProperty("customId", "true");
            }
        }

        return node;
    }

    /**
     * Used for the synthetic nodes (when, otherwise, catch, finally, fallback and both handler
     * kinds), which always take the next counter value.
     */
    private RouteNode createNode(NodeType type, String label) {
        return new RouteNode("node-" + nodeCounter.incrementAndGet(), type, label);
    }

    /**
     * The classification for FROM URIs: anything that is not direct: or seda:, including null,
     * becomes ENDPOINT, whereas processTo maps the same case to TO.
     */
    private NodeType classifyEndpoint(String uri) {
        if (uri == null) return NodeType.ENDPOINT;
        if (uri.startsWith("direct:")) return NodeType.DIRECT;
        if (uri.startsWith("seda:")) return NodeType.SEDA;
        return NodeType.ENDPOINT;
    }

    private String truncate(String s, int maxLen) {
        if (s == null) return "";
        // A string of 50 characters with maxLen 40 becomes its first 40 characters plus "...", 43
        // characters in all; a string of exactly 40 is returned unchanged.
        return s.length() <= maxLen ? s : s.substring(0, maxLen) + "...";
    }
}
