/*
 * Translates a stored policy Statement into a StatementExpression for the ABAC core. convert adds
 * one expression per non-empty section in a fixed order: actions, users, groups, roles, then one
 * per condition. extractPrincipals does the positive/negative split for the three principal
 * sections. The result keeps the statement's policy id, id and effect.
 */
package io.zennenex.guardian.core.util;

import io.zennenex.guardian.abac.core.expr.ExactActionExpr;
import io.zennenex.guardian.abac.core.expr.ExactGroupExpr;
import io.zennenex.guardian.abac.core.expr.ExactRoleExpr;
import io.zennenex.guardian.abac.core.expr.ExactUserExpr;
import io.zennenex.guardian.abac.core.expr.Expression;
import io.zennenex.guardian.abac.core.expr.ExpressionFactory;
import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.persistence.model.abac.ActionContainer;
import io.zennenex.guardian.persistence.model.abac.Condition;
import io.zennenex.guardian.persistence.model.abac.PrincipalContainer;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class PolicyUtil {

  public static StatementExpression convert(Statement statement) {
    List<Expression> expressions = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(statement.getActions())) {
      List<String> actions = new ArrayList<>();
      List<String> negActions = new ArrayList<>();
      for (ActionContainer container : statement.getActions()) {
        if (container.isNegative()) {
          negActions.add(container.getAction());
        } else {
          actions.add(container.getAction());
        }
      }
      // Positive actions take precedence: if at least one is present, the negated entries are
      // dropped. NotAction is built only when every container is negative. For example, read plus
      // a negated write yields Action [read].
      if (actions.size() > 0) {
        expressions.add(new ExactActionExpr("Action", actions));
      } else {
        expressions.add(new ExactActionExpr("NotAction", negActions));
      }
    }
    if (CollectionUtils.isNotEmpty(statement.getUsers())) {
      List<String> positive = new ArrayList<>();
      List<String> negative = new ArrayList<>();
      extractPrincipals(statement.getUsers(), positive, negative);
      // Same rule as for actions: NotUserName appears only when every user entry is negative, and
      // any negated user is dropped once one positive user exists.
      if (positive.size() > 0) {
        expressions.add(new ExactUserExpr("UserName", positive));
      } else {
        expressions.add(new ExactUserExpr("NotUserName", negative));
      }
    }
    if (CollectionUtils.isNotEmpty(statement.getGroups())) {
      List<String> positive = new ArrayList<>();
      List<String> negative = new ArrayList<>();
      extractPrincipals(statement.getGroups(), positive, negative);
      // Groups follow the same rule, so a mix such as admins plus a negated guests gives GroupName
      // [admins].
      if (positive.size() > 0) {
        expressions.add(new ExactGroupExpr("GroupName", positive));
      } else {
        expressions.add(new ExactGroupExpr("NotGroupName", negative));
      }
    }
    if (CollectionUtils.isNotEmpty(statement.getRoles())) {
      List<String> positive = new ArrayList<>();
      List<String> negative = new ArrayList<>();
      extractPrincipals(statement.getRoles(), positive, negative);
      if (positive.size() > 0) {
        expressions.add(new ExactRoleExpr("RoleName", positive));
      } else {
        expressions.add(new ExactRoleExpr("NotRoleName", negative));
      }
    }
    // Each condition becomes its own expression, built by ExpressionFactory from key, qualifier,
    // operator and values. These are appended after the action and principal expressions, so
    // conditions always come last.
    if (CollectionUtils.isNotEmpty(statement.getConditions())) {
      for (Condition condition : statement.getConditions()) {
        expressions.add(ExpressionFactory.getExpression(condition.getConditionKey(),
            condition.getQualifier(), condition.getOperator(), condition.getValues()));
      }
    }

    return new StatementExpression(statement.getPolicyId(), statement.getId(),
        statement.getEffect(), expressions);
  }

  /**
   * Appends each container's name to negative or positive by its flag, in list order, without
   * clearing either list. The callers pass fresh empty lists and read them afterwards.
   */
  private static void extractPrincipals(List<PrincipalContainer> containers, List<String> positive,
      List<String> negative) {
    for (PrincipalContainer container : containers) {
      if (container.isNegative()) {
        negative.add(container.getName());
      } else {
        positive.add(container.getName());
      }
    }
  }
}
