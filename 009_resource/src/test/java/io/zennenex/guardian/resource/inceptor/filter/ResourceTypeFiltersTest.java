/*
 * Builds an InceptorResourceSvc for several service types and config maps and checks the
 * permission resource types left after filtering, order included. DBLINK and GRAPH follow their
 * plug-in switches, GRAPH stays only for INCEPTOR, and SLIPSTREAM also lists APPLICATION.
 */
package io.zennenex.guardian.resource.inceptor.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.resource.inceptor.InceptorResourceSvc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL-engine service's permission resource types, as the filters leave them for each service.
 */
class ResourceTypeFiltersTest {

    private static List<String> types(String serviceType, Map<String, String> configs) {
        return new InceptorResourceSvc(serviceType, "engine1", "", configs).getPermResourceTypes();
    }

    @Test
    void inceptorKeepsGraphAndDbLinkWhenItsPlugInChecksThem() {
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.dblink.permission.check.enabled", "true");
        // The capitalised "TRUE" still counts as enabled, because the value is parsed without
        // regard to case.
        configs.put("stellardb.graph.permission.check.enabled", "TRUE");

        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "DBLINK", "FUNCTION", "QUEUE", "GRAPH"),
                types("INCEPTOR", configs));

        configs.put("hive.dblink.permission.check.enabled", "false");
        configs.remove("stellardb.graph.permission.check.enabled");
        // Lower-case "inceptor" still passes the service-type check, but dblink "false" and the
        // missing graph key remove both types.
        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "FUNCTION", "QUEUE"), types("inceptor", configs));
    }

    @Test
    void slipstreamKeepsApplicationsButNotGraphs() {
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.dblink.permission.check.enabled", "true");
        configs.put("stellardb.graph.permission.check.enabled", "true");

        // GRAPH is dropped even though its switch is true, because the graph filter also requires
        // the INCEPTOR service type.
        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "DBLINK", "FUNCTION", "QUEUE", "APPLICATION"),
                types("SLIPSTREAM", configs));
        // Null configs switch off both checks, so DBLINK goes while APPLICATION stays.
        assertEquals(Arrays.asList("GLOBAL", "TABLE_OR_VIEW", "FUNCTION", "QUEUE", "APPLICATION"),
                types("SLIPSTREAM", null));
    }
}
