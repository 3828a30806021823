/*
 * Pairs a condition operator name with a description string.
 */
package io.zennenex.guardian.common.model.v2;

/**
 * Condition operator name with a description. The no-arg constructor leaves both null.
 */
public class ConditionOpVo {

    /**
     * Package-private rather than private, so classes in the same package can read and write both
     * fields without the accessors.
     */
    String conditionOp;
    String description;

    public ConditionOpVo() {
    }

    public ConditionOpVo(String conditionOp, String description) {
        this.conditionOp = conditionOp;
        this.description = description;
    }

    public String getConditionOp() {
        return conditionOp;
    }

    public void setConditionOp(String conditionOp) {
        this.conditionOp = conditionOp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
