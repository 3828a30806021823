package io.zennenex.guardian.resource.it;

import static io.zennenex.guardian.resource.it.GuardianServer.call;
import static io.zennenex.guardian.resource.it.GuardianServer.fullNames;
import static io.zennenex.guardian.resource.it.GuardianServer.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.resource.it.GuardianServer.Reply;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The YARN service against a ResourceManager (MiniYARNCluster, capacity scheduler): queue lookup,
 * scheduler type, the scheduler XML generated from the service's quotas, and the queue refresh.
 */
class YarnResourceTest {
    private static final String SERVICE = "yarn-it";
    private static MiniYARNCluster cluster;

    @BeforeAll
    static void setUp() throws Exception {
        GuardianServer.start();
        // no NodeManager: its web application would take over the ResourceManager's, as Guice's
        // servlet filter serves the last injector of the JVM
        cluster = new MiniYARNCluster(SERVICE, 0, 1, 1);
        cluster.init(new YarnConfiguration());
        cluster.start();
        // as the YARN plug-in registers its service: the ResourceManager's settings
        GuardianServer.client().register("YARN", SERVICE, "description", GuardianServer.configs(cluster.getConfig()));
    }

    @AfterAll
    static void tearDown() {
        if (cluster != null) {
            cluster.stop();
        }
    }

    @Test
    void queuesSchedulerTypeSchedulerXmlAndRefresh() throws Exception {
        // the ResourceManager reports the capacity scheduler, so the queues of its quota tree
        Reply type = call("GET", "/api/v1/resources/schedulerType/YARN/" + SERVICE, null);
        assertEquals(200, type.status, type.body);
        assertEquals("capacityScheduler", type.json().get("fullName").asText());
        // every queue of the quota tree runs in the ResourceManager
        assertEquals("[]", call("GET", "/api/v1/resources/inactiveSchedulerNodes/YARN/" + SERVICE, null).body);
        assertEquals(Arrays.asList("root", "root.default"), fullNames(lookup("YARN", SERVICE, "queue", "", null)));
        assertEquals(Collections.singletonList("root.default"),
                fullNames(lookup("YARN", SERVICE, "queue", "root.d", null)));

        Reply capacity = call("GET", "/api/v1/resources/genYarnSchedulerXmlConf/" + SERVICE + "/capacity-scheduler.xml", null);
        assertEquals(200, capacity.status, capacity.body);
        assertTrue(capacity.body.contains("<name>yarn.scheduler.capacity.root.queues</name><value>default</value>"),
                capacity.body);
        Reply site = call("GET", "/api/v1/resources/genYarnSchedulerXmlConf/" + SERVICE + "/yarn-site.xml", null);
        assertTrue(site.body.contains("<name>yarn.resourcemanager.scheduler.class</name>"), site.body);
        Reply unknown = call("GET", "/api/v1/resources/genYarnSchedulerXmlConf/" + SERVICE + "/other.xml", null);
        assertEquals(56028, unknown.json().get("returnCode").asInt(), unknown.body);

        // the ResourceManager's admin RPC, as the caller
        Reply refresh = call("POST", "/api/v1/resources/refreshYarnQueue/" + SERVICE, null);
        assertEquals(200, refresh.status, refresh.body);
    }
}
