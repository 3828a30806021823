/*
 * Describes one condition of a policy statement: a condition key, an optional qualifier, an
 * operator and the values to compare against. The key names an entry like those held in
 * EnvContextVo, such as SourceIp. Nothing here evaluates the condition.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ConditionVo", description = "A condition of a policy statement")
public class ConditionVo {

    @ApiModelProperty(required = true, value = "condition key, e.g. SourceIp")
    private String conditionKey;

    /**
     * Optional, so it may stay null while key, operator and values are set.
     */
    @ApiModelProperty(value = "qualifier, e.g. Contain_Any_Value")
    private String qualifier;

    @ApiModelProperty(required = true, value = "operator, e.g. IpAddress")
    private String operator;

    /**
     * A list, so one condition can compare against several values. It is null when unset and
     * stored by reference.
     */
    @ApiModelProperty(required = true, value = "values compared with")
    private List<String> values;

    public String getConditionKey() {
        return conditionKey;
    }

    public void setConditionKey(String conditionKey) {
        this.conditionKey = conditionKey;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
