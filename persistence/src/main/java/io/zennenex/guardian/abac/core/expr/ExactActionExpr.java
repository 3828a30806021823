/*
 * Gives ExactExpr the request's action as a one-element list, so an Action key matches a listed
 * name and a NotAction key matches the rest.
 */
package io.zennenex.guardian.abac.core.expr;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tests the request's action against the listed names.
 */
public class ExactActionExpr extends ExactExpr {

    public ExactActionExpr(String key, List<String> values) {
        super(key, values);
    }

    @Override
    protected Collection<String> requestValues(Request request) {
        return Collections.singletonList(request.getAction());
    }
}
