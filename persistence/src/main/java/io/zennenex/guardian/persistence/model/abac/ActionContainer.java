/*
 * Immutable action entry of a statement, read from its value object and turned back into one for a
 * given statement id.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ActionContainerVo;

/**
 * An action a statement names, negated or not.
 */
public class ActionContainer {

    private final String action;
    private final boolean negative;

    public ActionContainer(ActionContainerVo vo) {
        this.action = vo.getAction();
        this.negative = vo.isNegative();
    }

    public String getAction() {
        return action;
    }

    public boolean isNegative() {
        return negative;
    }

    /**
     * Package-private; Statement calls it while building a StatementVo, putting its own id on each
     * action.
     */
    ActionContainerVo toActionContainerVo(long statementId) {
        return new ActionContainerVo.Builder().statementId(statementId).action(action).negative(negative).build();
    }
}
