package io.zennenex.guardian.abac.core.expr;

import java.util.List;

/**
 * Builds the expression of a statement condition from its key, qualifier, operator and values.
 * An unknown operator, or a value the operator cannot read (an IP range, a time),
 * raises IllegalArgumentException.
 */
public class ExpressionFactory {

    private ExpressionFactory() {
    }

    public static Expression getExpression(String conditionKey, String qualifier, String operator, List<String> values) {
        switch (operator) {
            case "StringEquals":
            case "StringNotEquals":
            case "StringLike":
            case "StringNotLike":
                return new StringConditionExpr(conditionKey, qualifier, operator, values);
            case "IpAddress":
            case "NotIpAddress":
                return new IpAddressConditionExpr(conditionKey, qualifier, operator, values);
            case "DateLessThan":
            case "DateGreaterThan":
                return new DateConditionExpr(conditionKey, qualifier, operator, values);
            default:
                throw new IllegalArgumentException("Unknown condition operator: " + operator);
        }
    }
}
