package io.zennenex.guardian.abac.core.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A statement ready to check: its effect (ALLOW or DENY) and the expressions a request must all
 * meet for the statement to apply. An expression that gives NO makes it not apply; otherwise one
 * that gives UNKNOWN leaves it undecided.
 */
public class StatementExpression {

    public static final String ALLOW = "ALLOW";
    public static final String DENY = "DENY";

    private final long policyId;
    private final long id;
    private final String effect;
    private final List<Expression> expressions;

    public StatementExpression(long policyId, long id, String effect, List<Expression> expressions) {
        this.policyId = policyId;
        this.id = id;
        this.effect = effect;
        this.expressions = expressions == null ? Collections.<Expression>emptyList() : new ArrayList<>(expressions);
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

    public long getPolicyId() {
        return policyId;
    }

    public long getId() {
        return id;
    }

    public String getEffect() {
        return effect;
    }

    @Override
    public String toString() {
        return "Statement " + id + " of policy " + policyId + ": " + effect + " " + expressions;
    }
}
