/*
 * Gives ExactExpr the user's name. With no user it returns null, which never matches, so only a
 * key starting with Not then gives YES.
 */
package io.zennenex.guardian.abac.core.expr;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tests the request's user name against the listed names.
 */
public class ExactUserExpr extends ExactExpr {

    public ExactUserExpr(String key, List<String> values) {
        super(key, values);
    }

    @Override
    protected Collection<String> requestValues(Request request) {
        return request.getUser() == null ? null : Collections.singletonList(request.getUser().getUserName());
    }
}
