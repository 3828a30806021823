package io.zennenex.guardian.abac.core.expr;

import java.util.Collection;
import java.util.List;

/**
 * Matches when one of the request's values equals one of the listed names. A key starting with
 * "Not" (NotAction, NotUserName, ...) negates it: it matches when none of them does.
 */
public abstract class ExactExpr implements Expression {

    private final boolean negative;
    private final List<String> values;

    protected ExactExpr(String key, List<String> values) {
        this.negative = key.startsWith("Not");
        this.values = values;
    }

    /**
     * The values of the request this expression looks at, e.g. the user's groups.
     */
    protected abstract Collection<String> requestValues(Request request);

    @Override
    public Match evaluate(Request request) {
        boolean found = false;
        Collection<String> requestValues = requestValues(request);
        if (requestValues != null) {
            for (String value : requestValues) {
                if (value != null && values.contains(value)) {
                    found = true;
                    break;
                }
            }
        }
        return Match.of(negative != found);
    }
}
