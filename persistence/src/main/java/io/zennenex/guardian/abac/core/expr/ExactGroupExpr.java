package io.zennenex.guardian.abac.core.expr;

import java.util.Collection;
import java.util.List;

/**
 * Tests the groups of the request's user against the listed names.
 */
public class ExactGroupExpr extends ExactExpr {

    public ExactGroupExpr(String key, List<String> values) {
        super(key, values);
    }

    @Override
    protected Collection<String> requestValues(Request request) {
        return request.getUser() == null ? null : request.getUser().getGroups();
    }
}
