package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ConditionQualifierVo;

/**
 * A condition qualifier (how the values of a multi-valued key are met) with its description.
 */
public class ConditionQualifier {

    private String qualifier;
    private String description;

    public ConditionQualifierVo toConditionQualifierVo() {
        return new ConditionQualifierVo(qualifier, description);
    }
}
