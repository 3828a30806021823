/*
 * A mutable bean that holds a condition key string and its description text.
 */
package io.zennenex.guardian.common.model.v2;

public class ConditionKeyVo {

    String conditionKey;
    String description;

    /**
     * Leaves both the key and the description null.
     */
    public ConditionKeyVo() {
    }

    /**
     * Stores both strings as given; neither is checked for null or empty.
     */
    public ConditionKeyVo(String conditionKey, String description) {
        this.conditionKey = conditionKey;
        this.description = description;
    }

    public String getConditionKey() {
        return conditionKey;
    }

    public void setConditionKey(String conditionKey) {
        this.conditionKey = conditionKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
