package io.zennenex.guardian.abac.core.expr;

import java.util.Collection;
import java.util.List;

/**
 * Tests the roles of the request's user against the listed names.
 */
public class ExactRoleExpr extends ExactExpr {

    public ExactRoleExpr(String key, List<String> values) {
        super(key, values);
    }

    @Override
    protected Collection<String> requestValues(Request request) {
        return request.getUser() == null ? null : request.getUser().getRoles();
    }
}
