package io.zennenex.guardian.abac.core.expr;

import java.util.List;

/**
 * A statement ready to check: its effect (ALLOW or DENY) and the expressions a request must all
 * meet for the statement to apply. An expression that gives NO makes it not apply; otherwise one
 * that gives UNKNOWN leaves it undecided.
 */
public class StatementExpression {

    public static final String ALLOW = "ALLOW";
    public static final String DENY = "DENY";

    private final String effect;
    private final List<Expression> expressions;

    public StatementExpression(long policyId, long id, String effect, List<Expression> expressions) {
        this.effect = effect;
        this.expressions = expressions;
    }

    public Match evaluate(Request request) {
        Match result = Match.YES;
        for (Expression expression : expressions) {
            Match match = expression.evaluate(request);
            if (match == Match.NO) {
                return Match.NO;
            }
            if (match == Match.UNKNOWN) {
                result = Match.UNKNOWN;
            }
        }
        return result;
    }

    public boolean isDeny() {
        return DENY.equalsIgnoreCase(effect);
    }

    public boolean isAllow() {
        return ALLOW.equalsIgnoreCase(effect);
    }
}
