package io.zennenex.guardian.resource.it;

import static io.zennenex.guardian.resource.it.GuardianServer.call;
import static io.zennenex.guardian.resource.it.GuardianServer.fullNames;
import static io.zennenex.guardian.resource.it.GuardianServer.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.resource.it.GuardianServer.Reply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL-engine and search services, whose hosts exist only as forks: they register through the
 * server, and their lookups go as far as the missing host (a port nothing listens on), where the
 * server reports the code's error.
 */
class ForkHostServicesTest {

    @BeforeAll
    static void setUp() throws Exception {
        GuardianServer.start();
    }

    @Test
    void sqlEngineRegistersAndItsLookupsStopAtTheMissingEngine() throws Exception {
        // as the SQL-engine plug-in registers its service
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.service.id", "inceptor-it");
        configs.put("hive.server2.hostname", "127.0.0.1");
        configs.put("hive.server2.thrift.port", Integer.toString(GuardianServer.freePort()));
        configs.put("inceptor.ui.port", Integer.toString(GuardianServer.freePort()));
        configs.put("hive.yarn.queue", "default");
        configs.put("hive.dblink.permission.check.enabled", "true");
        GuardianServer.client().register("INCEPTOR", "inceptor-it", "description",
                GuardianServer.configs(configs.entrySet()));

        // the engine's pools are Guardian's quotas, seeded when the service registered
        assertEquals(Arrays.asList("root", "root.default", "root.system"),
                fullNames(lookup("INCEPTOR", "inceptor-it", "pool", "", null)));
        // the scheduler type comes from the engine's UI, which does not answer
        Reply type = call("GET", "/api/v1/resources/schedulerType/INCEPTOR/inceptor-it", null);
        assertEquals("", type.json().get("fullName").asText(), type.body);
        // databases come from the engine over jdbc:hive2
        Reply databases = lookup("INCEPTOR", "inceptor-it", "database", "", null);
        assertEquals(56007, databases.json().get("returnCode").asInt(), databases.body);
        assertTrue(databases.json().get("errorMessage").asText().contains("Could not open client transport"),
                databases.body);
    }

    @Test
    void searchRegistersAndItsIndexLookupStopsAtTheMissingEngine() throws Exception {
        // as the search engine's plug-in registers its service
        Map<String, String> configs = new HashMap<>();
        configs.put("cluster.name", "search-it");
        configs.put("security.enable", "false");
        configs.put("transport.type", "netty4");
        configs.put("discovery.zen.ping.unicast.hosts", "[127.0.0.1:" + GuardianServer.freePort() + "]");
        GuardianServer.client().register("SEARCH", "search-it", "description",
                GuardianServer.configs(configs.entrySet()));

        Reply indices = lookup("SEARCH", "search-it", "index", "", null);
        assertEquals(56007, indices.json().get("returnCode").asInt(), indices.body);
        assertTrue(indices.json().get("errorMessage").asText().contains("None of the configured nodes are available"),
                indices.body);
    }
}
