/*
 * Result row pairing a condition key with one operator, split into key and operator value objects
 * when sent out.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ConditionKeyOpVo;
import io.zennenex.guardian.common.model.v2.ConditionKeyVo;
import io.zennenex.guardian.common.model.v2.ConditionOpVo;

/**
 * A condition key with an operator it takes, each with its description.
 */
public class ConditionKeyOp {

    /**
     * No constructor or setter here assigns these; PolicyMapper.selectConditionKeyOps returns this
     * type, so MyBatis fills them.
     */
    private String conditionKey;
    private String keyDescription;
    private String conditionOp;
    private String opDescription;

    public ConditionKeyOpVo toConditionKeyOpVo() {
        return new ConditionKeyOpVo(new ConditionKeyVo(conditionKey, keyDescription),
                new ConditionOpVo(conditionOp, opDescription));
    }
}
