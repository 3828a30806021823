/*
 * Unit tests of the policy engine's decision rules. They cover how PolicyUtil.checkStatements
 * combines ALLOW and DENY statements for a user asking for SELECT, how negated principals match,
 * and how ExpressionFactory conditions evaluate each operator and qualifier against an environment
 * context, keys the context lacks included. Small helpers build users with groups, and statements
 * with fixed ids.
 */
package io.zennenex.guardian.abac.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zennenex.guardian.abac.core.expr.ExactActionExpr;
import io.zennenex.guardian.abac.core.expr.ExactUserExpr;
import io.zennenex.guardian.abac.core.expr.Expression;
import io.zennenex.guardian.abac.core.expr.ExpressionFactory;
import io.zennenex.guardian.abac.core.expr.Match;
import io.zennenex.guardian.abac.core.expr.Request;
import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.abac.core.utils.PolicyUtil;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PolicyRulesTest {

    /**
     * Builds a user whose group list is the given names; with none, the list is empty.
     */
    private static UserVo user(String name, String... groups) {
        UserVo user = new UserVo(name);
        user.setGroups(Arrays.asList(groups));
        return user;
    }

    /**
     * Statement and policy ids are both fixed at 1, since the decisions here never depend on them.
     */
    private static StatementExpression statement(String effect, Expression... expressions) {
        return new StatementExpression(1L, 1L, effect, Arrays.asList(expressions));
    }

    /**
     * Every check asks for the action SELECT, so an ExactActionExpr on SELECT always matches here.
     */
    private static PolicyResult check(UserVo user, EnvContextVo context, StatementExpression... statements) {
        return PolicyUtil.checkStatements(user, "SELECT", context, Arrays.asList(statements));
    }

    /**
     * The deny statement names only a user, so it applies to any action of that user.
     */
    @Test
    void denyWinsOverAllow() {
        StatementExpression allowSelect = statement("ALLOW", new ExactActionExpr("Action", Arrays.asList("SELECT")));
        StatementExpression denyAlice = statement("DENY", new ExactUserExpr("UserName", Arrays.asList("alice")));
        // Alice matches both statements: the allow matches on action and the deny on name, and the
        // deny wins.
        assertEquals(PolicyResult.DENY, check(user("alice"), null, allowSelect, denyAlice));
        // Bob misses the deny, so only the allow applies.
        assertEquals(PolicyResult.ALLOW, check(user("bob"), null, allowSelect, denyAlice));
        assertEquals(PolicyResult.NOT_APPLY, check(user("bob"), null, denyAlice));
        // With no statements at all, nothing applies.
        assertEquals(PolicyResult.NOT_APPLY, check(user("bob"), null));
    }

    /**
     * A negated principal matches anyone except the one named.
     */
    @Test
    void negatedPrincipalsMatchEveryoneElse() {
        StatementVo vo = new StatementVo();
        vo.setEffect("ALLOW");
        vo.setUsers(Collections.singletonList(new PrincipalContainerVo.Builder().name("bob").negative(true).build()));
        vo.setGroups(Collections.singletonList(new PrincipalContainerVo.Builder().name("guests").negative(true).build()));
        StatementExpression notBobNorGuests = PolicyUtil.convert(vo);
        // Alice is neither bob nor in guests, so both negations match.
        assertEquals(PolicyResult.ALLOW, check(user("alice", "staff"), null, notBobNorGuests));
        assertEquals(PolicyResult.NOT_APPLY, check(user("bob", "staff"), null, notBobNorGuests));
        // Carol fails because one of her groups is guests; a single excluded group is enough to
        // exclude her.
        assertEquals(PolicyResult.NOT_APPLY, check(user("carol", "staff", "guests"), null, notBobNorGuests));
    }

    /**
     * Columns are separated by '|' so that the values column can hold a ';'-separated list; JUnit
     * turns the last column into a Match constant by name.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "StringEquals    | db1.t1;db1.t2        | db1.t2                 | YES",
            "StringEquals    | db1.t1               | DB1.T1                 | NO",
            "StringNotEquals | db1.t1               | db1.t2                 | YES",
            "StringLike      | db?.*                | db1.t9                 | YES",
            "StringLike      | db?.*                | db10.t9                | NO",
            "StringNotLike   | db1.*                | db1.t9                 | NO",
            "IpAddress       | 10.0.0.0/8;192.168.1.5 | 10.20.30.40          | YES",
            "IpAddress       | 10.0.0.0/8           | 11.0.0.1               | NO",
            "IpAddress       | fe80::/10            | fe80::1                | YES",
            "NotIpAddress    | 10.0.0.0/8           | 127.0.0.1              | YES",
            "DateLessThan    | 2030-01-01T00:00:00Z | 2029-12-31T23:59:59Z   | YES",
            "DateGreaterThan | 1000                 | 999                    | NO"})
    void conditionOperators(String operator, String values, String requestValue, Match expected) {
        // The qualifier is null because each context value here is a single string.
        Expression condition = ExpressionFactory.getExpression("Key", null, operator, Arrays.asList(values.split(";")));
        EnvContextVo context = new EnvContextVo();
        context.put("Key", requestValue);
        assertEquals(expected, condition.evaluate(new Request(user("alice"), "SELECT", context)));
    }

    /**
     * Two source IPs go in one key to test the qualifiers. The request time is Date(500L), i.e.
     * 500 ms after the epoch.
     */
    @Test
    void qualifiersAndMissingKeys() {
        List<String> range = Collections.singletonList("10.0.0.0/8");
        EnvContextVo context = new EnvContextVo();
        context.put("SourceIp", Arrays.asList("10.1.1.1", "172.16.0.1"));
        context.put("CurrentTime", new Date(500L));
        Request request = new Request(user("alice"), "SELECT", context);
        assertEquals(Match.YES, ExpressionFactory.getExpression("SourceIp", "Contain_Any_Value", "IpAddress", range).evaluate(request));
        assertEquals(Match.NO, ExpressionFactory.getExpression("SourceIp", "Contain_All_Values", "IpAddress", range).evaluate(request));
        // A plain number as the value is expected to compare as later than Date(500L).
        assertEquals(Match.YES, ExpressionFactory.getExpression("CurrentTime", null, "DateLessThan",
                Collections.singletonList("1000")).evaluate(request));
        // The key is absent from the context, so the result is UNKNOWN rather than NO.
        assertEquals(Match.UNKNOWN, ExpressionFactory.getExpression("Resource", null, "StringEquals", range).evaluate(request));
        // An unknown operator name fails as soon as the expression is built, not when it is
        // evaluated.
        assertThrows(IllegalArgumentException.class, () -> ExpressionFactory.getExpression("SourceIp", null, "IpRange", range));
    }

    /**
     * A condition that cannot be decided because its key is missing changes the combined result.
     */
    @Test
    void aDenyUndecidedForAMissingKeyGivesDenyDepends() {
        Expression fromOutside = ExpressionFactory.getExpression("SourceIp", null, "NotIpAddress",
                Collections.singletonList("10.0.0.0/8"));
        StatementExpression allowSelect = statement("ALLOW", new ExactActionExpr("Action", Arrays.asList("SELECT")));
        // The context is empty, so the deny's condition is UNKNOWN; the allow matches, and the
        // result is DENY_DEPENDS instead of ALLOW.
        assertEquals(PolicyResult.DENY_DEPENDS, check(user("alice"), new EnvContextVo(), allowSelect,
                statement("DENY", fromOutside)));
        // An allow whose only condition is undecided does not apply, here with a null context.
        assertEquals(PolicyResult.NOT_APPLY, check(user("alice"), null, statement("ALLOW", fromOutside)));
        EnvContextVo inside = new EnvContextVo();
        inside.put("SourceIp", "10.0.0.7");
        assertEquals(PolicyResult.ALLOW, check(user("alice"), inside, allowSelect, statement("DENY", fromOutside)));
    }
}
