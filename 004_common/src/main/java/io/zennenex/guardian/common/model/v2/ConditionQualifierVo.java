package io.zennenex.guardian.common.model.v2;

/**
 * Condition qualifier name (for example Contain_Any_Value) with a description. The no-arg
 * constructor leaves both null.
 */
public class ConditionQualifierVo {

    String qualifier;
    String description;

    public ConditionQualifierVo() {
    }

    public ConditionQualifierVo(String qualifier, String description) {
        this.qualifier = qualifier;
        this.description = description;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
