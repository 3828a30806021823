/*
 * Holds the four parts of a statement condition (key, qualifier, operator and values) read from a
 * ConditionVo, and rebuilds a ConditionVo from them field by field.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ConditionVo;

import java.util.List;

/**
 * A condition of a statement on a key of the request's environment.
 */
public class Condition {

    private final String conditionKey;
    private final String qualifier;
    private final String operator;
    private final List<String> values;

    public Condition(ConditionVo vo) {
        this.conditionKey = vo.getConditionKey();
        this.qualifier = vo.getQualifier();
        this.operator = vo.getOperator();
        this.values = vo.getValues();
    }

    public String getConditionKey() {
        return conditionKey;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Package-private and called by Statement.toStatementVo; unlike the container types, a
     * condition gets no statement id.
     */
    ConditionVo toConditionVo() {
        ConditionVo vo = new ConditionVo();
        vo.setConditionKey(conditionKey);
        vo.setQualifier(qualifier);
        vo.setOperator(operator);
        vo.setValues(values);
        return vo;
    }
}
