/*
 * Pairs a ConditionKeyVo with a ConditionOpVo in one mutable bean; neither the constructor nor the
 * setters check either part for null.
 */
package io.zennenex.guardian.common.model.v2;

public class ConditionKeyOpVo {

    ConditionKeyVo conditionKeyVo;
    ConditionOpVo conditionOpVo;

    /**
     * Leaves both parts null until the setters run.
     */
    public ConditionKeyOpVo() {
    }

    /**
     * Stores both references as given, without copying them.
     */
    public ConditionKeyOpVo(ConditionKeyVo conditionKeyVo, ConditionOpVo conditionOpVo) {
        this.conditionKeyVo = conditionKeyVo;
        this.conditionOpVo = conditionOpVo;
    }

    public ConditionKeyVo getConditionKeyVo() {
        return conditionKeyVo;
    }

    public void setConditionKeyVo(ConditionKeyVo conditionKeyVo) {
        this.conditionKeyVo = conditionKeyVo;
    }

    public ConditionOpVo getConditionOpVo() {
        return conditionOpVo;
    }

    public void setConditionOpVo(ConditionOpVo conditionOpVo) {
        this.conditionOpVo = conditionOpVo;
    }
}
