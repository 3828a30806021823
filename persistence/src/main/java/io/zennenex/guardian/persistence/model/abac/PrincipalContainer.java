/*
 * Immutable user, group or role entry of a statement, read from its value object and turned back
 * into one for a given statement id.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;

/**
 * A user, group or role a statement names, negated or not.
 */
public class PrincipalContainer {

    private final String name;
    private final boolean negative;

    public PrincipalContainer(PrincipalContainerVo vo) {
        this.name = vo.getName();
        this.negative = vo.isNegative();
    }

    public String getName() {
        return name;
    }

    public boolean isNegative() {
        return negative;
    }

    /**
     * Package-private; Statement calls it for its users, groups and roles, putting its own id on
     * each entry.
     */
    PrincipalContainerVo toPrincipalContainerVo(long statementId) {
        return new PrincipalContainerVo.Builder().statementId(statementId).name(name).negative(negative).build();
    }
}
