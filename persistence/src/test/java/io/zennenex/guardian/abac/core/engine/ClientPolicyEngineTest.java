/*
 * Checks a client-side policy engine against a GuardianClient built as a dynamic proxy that
 * answers three calls: the policy update time, the statement list and a user lookup. The first
 * test serves statements from an in-memory list. It shows that refresh reloads them only when the
 * reported update time changes, so adding a statement alone is not enough. The second test builds
 * an engine through the factory and expects a GuardianClientException with return code 50107.
 */
package io.zennenex.guardian.abac.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.ActionContainerVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientPolicyEngineTest {

    /**
     * Statements the proxy serves; each getStatements call returns a fresh copy, so the engine
     * sees later additions only when it asks again.
     */
    private final List<StatementVo> served = new ArrayList<>();
    /**
     * Reported as the policy update time; the test moves it from 1000 to 2000 to make the next
     * refresh reload.
     */
    private Timestamp updateTime = new Timestamp(1000L);

    /**
     * A Guardian client answering what the engine asks the server for the component "inceptor1".
     */
    private final GuardianClient client = (GuardianClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{GuardianClient.class}, (proxy, method, args) -> {
                // Any other client call throws UnsupportedOperationException and so fails the
                // test.
                switch (method.getName()) {
                    case "getPolicyUpdateTime":
                        return updateTime;
                    case "getStatements":
                        return new ArrayList<>(served);
                    case "getUser":
                        // Whatever name is asked for comes back in the single group staff, the
                        // group every statement here names.
                        UserVo user = new UserVo((String) args[0]);
                        user.setGroups(Collections.singletonList("staff"));
                        return user;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * The container is heritable, so a rule on the database also covers tables below it, which the
     * checks on db1.t1 rely on.
     */
    private static StatementVo statement(String effect, String group, String database) {
        StatementVo vo = new StatementVo();
        vo.setEffect(effect);
        vo.setActions(Collections.singletonList(new ActionContainerVo.Builder().action("SELECT").build()));
        vo.setGroups(Collections.singletonList(new PrincipalContainerVo.Builder().name(group).build()));
        vo.setResources(Collections.singletonList(new ResourceContainerVo.Builder().heritable(true)
                .resourceVo(new ResourceVo.Builder().addNode("DATABASE", database).build()).build()));
        return vo;
    }

    private static ResourceVo table(String database) {
        return new ResourceVo.Builder().addNode("DATABASE", database).addNode("TABLE", "t1").build();
    }

    @Test
    void checksTheStatementsOfItsComponentAndReloadsThemWhenTheyChange() {
        served.add(statement("ALLOW", "staff", "db1"));
        ClientPolicyEngine engine = new ClientPolicyEngine(client, "inceptor1", 60000L);
        engine.start();
        assertEquals(PolicyResult.ALLOW, engine.checkPolicy("alice", table("db1"), "SELECT", new EnvContextVo()));
        // DROP is not among the statement's actions, and db2 is not under db1, so neither of these
        // checks applies.
        assertEquals(PolicyResult.NOT_APPLY, engine.checkPolicy("alice", table("db1"), "DROP", new EnvContextVo()));
        assertEquals(PolicyResult.NOT_APPLY, engine.checkPolicy("alice", table("db2"), "SELECT", new EnvContextVo()));

        // This is added while the update time is still 1000, so the refresh below keeps the
        // statements already loaded and the answer stays ALLOW.
        served.add(statement("DENY", "staff", "db1"));
        engine.refresh();
        assertEquals(PolicyResult.ALLOW, engine.checkPolicy("alice", table("db1"), "SELECT", new EnvContextVo()));
        updateTime = new Timestamp(2000L);
        engine.refresh();
        // Both the ALLOW and the DENY statement now match, and the result is DENY.
        assertEquals(PolicyResult.DENY, engine.checkPolicy("alice", table("db1"), "SELECT", new EnvContextVo()));
    }

    @Test
    void needsAComponent() {
        GuardianClientException e = assertThrows(GuardianClientException.class,
                () -> PolicyEngineFactory.getInstance(new GuardianConfiguration(false)));
        assertEquals(50107, e.getReturnCode());
    }
}
