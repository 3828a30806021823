package io.zennenex.guardian.resource.inceptor.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.resource.filter.CompositeResourceTypeFilter;
import io.zennenex.guardian.resource.filter.ResourceTypeFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL-engine service's permission resource types, filtered as InceptorResourceSvc does.
 */
class ResourceTypeFiltersTest {

    private static List<String> filter(String serviceType, Map<String, String> configs) {
        List<String> types = new ArrayList<>(Arrays.asList(
                "GLOBAL", "TABLE_OR_VIEW", "DBLINK", "FUNCTION", "QUEUE", "APPLICATION", "GRAPH"));
        ResourceTypeFilter filter = new CompositeResourceTypeFilter(Arrays.asList(
                new ApplicationResourceTypeFilter(serviceType),
                new GraphResourceTypeFilter(serviceType, configs),
                new DbLinkResourceTypeFilter(configs)));
        filter.doFilter(types);
        return types;
    }

    @Test
    void inceptorKeepsGraphAndDbLinkWhenItsPlugInChecksThem() {
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.dblink.permission.check.enabled", "true");
        configs.put("stellardb.graph.permission.check.enabled", "TRUE");

        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "DBLINK", "FUNCTION", "QUEUE", "GRAPH"),
                filter("INCEPTOR", configs));

        configs.put("hive.dblink.permission.check.enabled", "false");
        configs.remove("stellardb.graph.permission.check.enabled");
        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "FUNCTION", "QUEUE"), filter("inceptor", configs));
    }

    @Test
    void slipstreamKeepsApplicationsButNotGraphs() {
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.dblink.permission.check.enabled", "true");
        configs.put("stellardb.graph.permission.check.enabled", "true");

        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "DBLINK", "FUNCTION", "QUEUE", "APPLICATION"),
                filter("SLIPSTREAM", configs));
        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "FUNCTION", "QUEUE", "APPLICATION"),
                filter("SLIPSTREAM", null));
    }
}
