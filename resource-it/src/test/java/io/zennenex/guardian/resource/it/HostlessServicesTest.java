package io.zennenex.guardian.resource.it;

import static io.zennenex.guardian.resource.it.GuardianServer.call;
import static io.zennenex.guardian.resource.it.GuardianServer.fullNames;
import static io.zennenex.guardian.resource.it.GuardianServer.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.resource.it.GuardianServer.Reply;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services whose resources are Guardian's own (no outside host): each registers through the
 * server, and its lookup answers from the server alone. The studio services (pilot, rubik, workflow)
 * list the permission objects kept under the component their configs name.
 */
class HostlessServicesTest {

    @BeforeAll
    static void setUp() throws Exception {
        GuardianServer.start();
    }

    @Test
    void registerAndLookUpThroughTheServer() throws Exception {
        GuardianClient client = GuardianServer.client();
        for (String type : Arrays.asList("DISCOVER", "SOPHON", "TCC", "TRANSPORTER", "SLIPSTREAMSTUDIO")) {
            client.register(type, type.toLowerCase() + "-it", "description", new HashMap<>());
            // these services have nothing to look up: their lookup gives null
            Reply reply = lookup(type, type.toLowerCase() + "-it", "GLOBAL", "", null);
            assertEquals(200, reply.status, reply.body);
            assertEquals("null", reply.body);
        }
        client.register("PILOT", "pilot-it", "description", Collections.singletonMap("pilot.service.id", "pilot-it"));
        client.register("RUBIK", "rubik-it", "description", Collections.singletonMap("rubik.service.id", "rubik-it"));
        client.register("WORKFLOW", "workflow-it", "description",
                Collections.singletonMap("workflow.service.id", "workflow-it"));
        Reply services = call("GET", "/api/v1/resources/services", null);
        for (String name : Arrays.asList("discover-it", "sophon-it", "tcc-it", "transporter-it", "slipstreamstudio-it",
                "pilot-it", "rubik-it", "workflow-it")) {
            assertTrue(services.body.contains("\"serviceName\":\"" + name + "\""), name + " " + services.body);
        }

        grant("pilot-it", "DASHBOARD", "sales");
        assertEquals(Collections.singletonList("sales"), fullNames(lookup("PILOT", "pilot-it", "dashboard", "sa", null)));

        grant("rubik-it", "RUBIK", "DOMAIN", "sales");
        grant("rubik-it", "RUBIK", "DOMAIN", "sales", "PROJECT", "p1");
        assertEquals(Collections.singletonList("DOMAIN/sales"), fullNames(lookup("RUBIK", "rubik-it", "domain", "", null)));
        assertEquals(Collections.singletonList("DOMAIN/sales/PROJECT/p1"), fullNames(lookup("RUBIK", "rubik-it",
                "project", "", Collections.singletonMap("DOMAIN", Collections.singletonList("DOMAIN/sales")))));

        grant("workflow-it", "WORKFLOW", "d1");
        grant("workflow-it", "WORKFLOW", "d1", "w1", "f1");
        assertEquals(Collections.singletonList("d1"), fullNames(lookup("WORKFLOW", "workflow-it", "domain", "", null)));
        Map<String, List<String>> workspaces = Collections.singletonMap("workspace", Collections.singletonList("d1/w1"));
        assertEquals(Collections.singletonList("d1/w1/f1"),
                fullNames(lookup("WORKFLOW", "workflow-it", "workflow", "f", workspaces)));
        assertEquals(Collections.emptyList(), fullNames(lookup("WORKFLOW", "workflow-it", "workflow", "x", workspaces)));
    }

    /** A grant on the data source, which keeps its permission object under the component. */
    private static void grant(String component, String... dataSource) throws Exception {
        GuardianAdmin admin = GuardianAdminFactory.getInstance(new GuardianConfiguration());
        admin.grant(EntityPermissionVo.UserPerm(GuardianServer.ADMIN,
                new PermissionVo(component, Arrays.asList(dataSource), "READ")));
    }
}
