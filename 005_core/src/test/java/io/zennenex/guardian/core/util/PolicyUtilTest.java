/*
 * Runs stored ABAC statements through the engine, the way PolicyManager.checkPolicy hands them
 * over. A StatementVo is wrapped as a persistence Statement, converted back by the core
 * PolicyUtil, and checked alone by the engine's PolicyUtil. The tests pin down how named and
 * negated principals and actions select a statement, and how a condition reads the environment.
 */
package io.zennenex.guardian.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.ActionContainerVo;
import io.zennenex.guardian.common.model.v2.ConditionVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Stored ABAC statements as PolicyManager.checkPolicy hands them to the engine.
 */
class PolicyUtilTest {

    /**
     * Builds one action entry. When negative is true, the statement is meant to exclude that
     * action.
     */
    private static ActionContainerVo action(String action, boolean negative) {
        return new ActionContainerVo.Builder().action(action).negative(negative).build();
    }

    private static PrincipalContainerVo principal(String name, boolean negative) {
        return new PrincipalContainerVo.Builder().name(name).negative(negative).build();
    }

    /**
     * Two classes are called PolicyUtil here: the simple name is the core converter, and the fully
     * qualified one is the engine that returns ALLOW, DENY or NOT_APPLY.
     */
    private static PolicyResult check(StatementVo statement, String user, String action, EnvContextVo env) {
        return io.zennenex.guardian.abac.core.utils.PolicyUtil.checkStatements(new UserVo(user), action, env,
                Collections.singletonList(PolicyUtil.convert(new Statement(statement))));
    }

    @Test
    void namedPrincipalsAndActionsOutweighNegatedOnes() {
        StatementVo named = new StatementVo();
        named.setEffect("ALLOW");
        named.setActions(Arrays.asList(action("READ", false), action("WRITE", true)));
        named.setUsers(Arrays.asList(principal("alice", false), principal("bob", true)));
        assertEquals(PolicyResult.ALLOW, check(named, "alice", "READ", null));
        // carol is not negated, but she is not named either, so the statement does not apply to
        // her.
        assertEquals(PolicyResult.NOT_APPLY, check(named, "carol", "READ", null));
        // DROP is not named, so with a named action present the statement does not apply.
        assertEquals(PolicyResult.NOT_APPLY, check(named, "alice", "DROP", null));

        StatementVo negatedOnly = new StatementVo();
        negatedOnly.setEffect("ALLOW");
        negatedOnly.setActions(Collections.singletonList(action("WRITE", true)));
        negatedOnly.setUsers(Collections.singletonList(principal("bob", true)));
        // With only negated entries, any user and action other than the negated ones match.
        assertEquals(PolicyResult.ALLOW, check(negatedOnly, "carol", "READ", null));
        assertEquals(PolicyResult.NOT_APPLY, check(negatedOnly, "carol", "WRITE", null));
        assertEquals(PolicyResult.NOT_APPLY, check(negatedOnly, "bob", "READ", null));
    }

    @Test
    void conditionsDecideOnTheEnvironment() {
        ConditionVo condition = new ConditionVo();
        condition.setConditionKey("zone");
        condition.setOperator("StringEquals");
        condition.setValues(Collections.singletonList("dmz"));
        StatementVo deny = new StatementVo();
        // No users or actions are set, so only the condition decides whether the statement
        // applies.
        deny.setEffect("DENY");
        deny.setConditions(Collections.singletonList(condition));

        EnvContextVo env = new EnvContextVo();
        env.put("zone", "dmz");
        // The environment value "dmz" equals the condition value, so the DENY effect is returned.
        assertEquals(PolicyResult.DENY, check(deny, "alice", "READ", env));
        env.put("zone", "lan");
        // A value that does not match gives NOT_APPLY, not the opposite effect.
        assertEquals(PolicyResult.NOT_APPLY, check(deny, "alice", "READ", env));
    }
}
