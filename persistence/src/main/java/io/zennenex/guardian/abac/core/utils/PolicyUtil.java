package io.zennenex.guardian.abac.core.utils;

import io.zennenex.guardian.abac.core.expr.ExactActionExpr;
import io.zennenex.guardian.abac.core.expr.ExactGroupExpr;
import io.zennenex.guardian.abac.core.expr.ExactRoleExpr;
import io.zennenex.guardian.abac.core.expr.ExactUserExpr;
import io.zennenex.guardian.abac.core.expr.Expression;
import io.zennenex.guardian.abac.core.expr.ExpressionFactory;
import io.zennenex.guardian.abac.core.expr.Match;
import io.zennenex.guardian.abac.core.expr.Request;
import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.ActionContainerVo;
import io.zennenex.guardian.common.model.v2.ConditionVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.NodeVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a policy check, shared by the server and the plug-in side engine.
 */
public class PolicyUtil {

    private PolicyUtil() {
    }

    /**
     * Checks the statements that apply to a resource for a user, an action and an environment. A
     * DENY statement the request meets wins over everything; otherwise a DENY statement left
     * undecided by a missing environment key gives DENY_DEPENDS; otherwise an ALLOW statement the
     * request meets gives ALLOW. When no statement is met the result is NOT_APPLY.
     */
    public static PolicyResult checkStatements(UserVo userVo, String action, EnvContextVo contextVo,
                                               List<StatementExpression> statements) {
        Request request = new Request(userVo, action, contextVo);
        boolean denyDepends = false;
        boolean allowed = false;
        for (StatementExpression statement : statements) {
            Match match = statement.evaluate(request);
            if (statement.isDeny()) {
                if (match == Match.YES) {
                    return PolicyResult.DENY;
                }
                denyDepends |= match == Match.UNKNOWN;
            } else if (statement.isAllow()) {
                allowed |= match == Match.YES;
            }
        }
        if (denyDepends) {
            return PolicyResult.DENY_DEPENDS;
        }
        return allowed ? PolicyResult.ALLOW : PolicyResult.NOT_APPLY;
    }

    /**
     * Whether a statement with these resources applies to a resource. A resource of the statement
     * covers the resource when their nodes are the same, or when it is heritable and its nodes
     * begin the resource's nodes (a database covers its tables); resources of another service
     * cover nothing. The statement applies when a resource it names (not negated) covers the
     * resource, or when it names none, and no negated resource covers it.
     */
    public static boolean appliesTo(List<ResourceContainerVo> containers, ResourceVo resourceVo) {
        boolean positive = false;
        boolean covered = false;
        if (containers != null) {
            for (ResourceContainerVo container : containers) {
                boolean covers = covers(container, resourceVo);
                if (container.isNegative()) {
                    if (covers) {
                        return false;
                    }
                } else {
                    positive = true;
                    covered |= covers;
                }
            }
        }
        return covered || !positive;
    }

    private static boolean covers(ResourceContainerVo container, ResourceVo resourceVo) {
        ResourceVo own = container.getResourceVo();
        if (own == null || own.getDataSource() == null || resourceVo == null || resourceVo.getDataSource() == null) {
            return false;
        }
        if (own.getServiceName() != null && resourceVo.getServiceName() != null
                && !own.getServiceName().equals(resourceVo.getServiceName())) {
            return false;
        }
        List<NodeVo> nodes = own.getDataSource();
        List<NodeVo> target = resourceVo.getDataSource();
        if (nodes.size() > target.size() || (nodes.size() < target.size() && !container.isHeritable())) {
            return false;
        }
        return nodes.equals(target.subList(0, nodes.size()));
    }

    /**
     * The statement as the engine checks it: its actions, users, groups and roles (the ones not
     * negated when there are any, else the negated ones) and its conditions.
     */
    public static StatementExpression convert(StatementVo statement) {
        List<Expression> expressions = new ArrayList<>();
        if (statement.getActions() != null && !statement.getActions().isEmpty()) {
            List<String> actions = new ArrayList<>();
            List<String> negActions = new ArrayList<>();
            for (ActionContainerVo container : statement.getActions()) {
                (container.isNegative() ? negActions : actions).add(container.getAction());
            }
            expressions.add(actions.isEmpty() ? new ExactActionExpr("NotAction", negActions)
                    : new ExactActionExpr("Action", actions));
        }
        if (statement.getUsers() != null && !statement.getUsers().isEmpty()) {
            List<String> negative = new ArrayList<>();
            List<String> positive = split(statement.getUsers(), negative);
            expressions.add(positive.isEmpty() ? new ExactUserExpr("NotUserName", negative)
                    : new ExactUserExpr("UserName", positive));
        }
        if (statement.getGroups() != null && !statement.getGroups().isEmpty()) {
            List<String> negative = new ArrayList<>();
            List<String> positive = split(statement.getGroups(), negative);
            expressions.add(positive.isEmpty() ? new ExactGroupExpr("NotGroupName", negative)
                    : new ExactGroupExpr("GroupName", positive));
        }
        if (statement.getRoles() != null && !statement.getRoles().isEmpty()) {
            List<String> negative = new ArrayList<>();
            List<String> positive = split(statement.getRoles(), negative);
            expressions.add(positive.isEmpty() ? new ExactRoleExpr("NotRoleName", negative)
                    : new ExactRoleExpr("RoleName", positive));
        }
        if (statement.getConditions() != null) {
            for (ConditionVo condition : statement.getConditions()) {
                expressions.add(ExpressionFactory.getExpression(condition.getConditionKey(),
                        condition.getQualifier(), condition.getOperator(), condition.getValues()));
            }
        }
        return new StatementExpression(statement.getPolicyId(), statement.getId(), statement.getEffect(), expressions);
    }

    /**
     * The names not negated; the negated ones go to negative.
     */
    private static List<String> split(List<PrincipalContainerVo> containers, List<String> negative) {
        List<String> positive = new ArrayList<>();
        for (PrincipalContainerVo container : containers) {
            (container.isNegative() ? negative : positive).add(container.getName());
        }
        return positive;
    }
}
