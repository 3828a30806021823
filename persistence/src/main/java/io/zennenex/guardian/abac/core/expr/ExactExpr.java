package io.zennenex.guardian.abac.core.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Matches when one of the request's values equals one of the listed names. A key starting with
 * "Not" (NotAction, NotUserName, ...) negates it: it matches when none of them does.
 */
public abstract class ExactExpr implements Expression {

    private final String key;
    private final boolean negative;
    private final List<String> values;

    protected ExactExpr(String key, List<String> values) {
        this.key = key;
        this.negative = key.startsWith("Not");
        this.values = values == null ? Collections.<String>emptyList() : new ArrayList<>(values);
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

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + values;
    }
}
