package io.zennenex.guardian.abac.core.expr;

import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;

/**
 * What a policy check is asked about: the user (with the groups and roles it belongs to), the
 * action and the environment, keyed by condition key. The environment may be null.
 */
public class Request {

    private final UserVo user;
    private final String action;
    private final EnvContextVo context;

    public Request(UserVo user, String action, EnvContextVo context) {
        this.user = user;
        this.action = action;
        this.context = context;
    }

    public UserVo getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public Object get(String conditionKey) {
        return context == null ? null : context.get(conditionKey);
    }
}
