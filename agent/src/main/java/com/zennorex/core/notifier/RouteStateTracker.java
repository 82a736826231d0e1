package com.zennorex.core.notifier;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the current state of each route.
 * <p>
 * The state map is updated by route lifecycle events in ZennorexEventNotifier.
 */
public class RouteStateTracker {

    /**
     * ConcurrentHashMap rejects null keys and values, so routeId and state must be non-null.
     */
    private final ConcurrentHashMap<String, String> routeStates = new ConcurrentHashMap<>();

    /**
     * Update the state of a route.
     *
     * @param routeId  the route ID
     * @param newState the new state
     * @return the previous state, or null if not previously tracked
     */
    public String updateState(String routeId, String newState) {
        return routeStates.put(routeId, newState);
    }

    /**
     * Remove a route from tracking.
     *
     * @param routeId the route ID
     * @return the last known state, or null if not tracked
     */
    public String removeRoute(String routeId) {
        return routeStates.remove(routeId);
    }

    /**
     * Get an unmodifiable snapshot of all route states.
     *
     * @return map of routeId to state
     */
    public Map<String, String> getRouteStates() {
        // The snapshot is a copy, so later updates do not show through the returned map.
        return Collections.unmodifiableMap(new ConcurrentHashMap<>(routeStates));
    }
}
