package io.zennenex.guardian.resource.inceptor.filter;

import io.zennenex.guardian.resource.filter.ResourceTypeFilter;

import java.util.List;
import java.util.Map;

/**
 * Graphs are reached through the INCEPTOR engine, and their permissions are checked only when its
 * plug-in registers stellardb.graph.permission.check.enabled=true. Otherwise GRAPH is removed.
 */
public class GraphResourceTypeFilter implements ResourceTypeFilter {

    private static final String GRAPH = "GRAPH";
    private static final String INCEPTOR = "INCEPTOR";
    private static final String GRAPH_PERMISSION_CHECK_ENABLED = "stellardb.graph.permission.check.enabled";

    private final String serviceType;
    private final Map<String, String> configs;

    public GraphResourceTypeFilter(String serviceType, Map<String, String> configs) {
        this.serviceType = serviceType;
        this.configs = configs;
    }

    @Override
    public void doFilter(List<String> resourceTypes) {
        boolean checked = configs != null && Boolean.parseBoolean(configs.get(GRAPH_PERMISSION_CHECK_ENABLED));
        if (!INCEPTOR.equalsIgnoreCase(serviceType) || !checked) {
            resourceTypes.remove(GRAPH);
        }
    }
}
