package io.zennenex.guardian.abac.core.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A condition on one key of the request's environment. The operator decides whether a single
 * value of the key meets it; positive operators are met by a value that meets one of the
 * condition's values, operators with "Not" in their name by a value that meets none of them. When the key holds a
 * collection, the qualifier decides: Contain_All_Values needs every value to meet the condition,
 * any other (Contain_Any_Value, or none) needs one. A key missing from the environment, or holding
 * an empty collection, gives UNKNOWN.
 */
public abstract class ConditionExpr implements Expression {

    public static final String CONTAIN_ALL_VALUES = "Contain_All_Values";

    private final String conditionKey;
    private final boolean allValues;
    private final boolean negative;

    protected ConditionExpr(String conditionKey, String qualifier, String operator) {
        this.conditionKey = conditionKey;
        this.allValues = CONTAIN_ALL_VALUES.equals(qualifier);
        this.negative = operator.contains("Not");
    }

    /**
     * Whether one value of the request key meets one of the condition's values.
     */
    protected abstract boolean meetsAny(Object requestValue);

    @Override
    public Match evaluate(Request request) {
        Object value = request.get(conditionKey);
        List<Object> requestValues = new ArrayList<>();
        if (value instanceof Collection) {
            requestValues.addAll((Collection<?>) value);
        } else if (value != null) {
            requestValues.add(value);
        }
        if (requestValues.isEmpty()) {
            return Match.UNKNOWN;
        }
        for (Object requestValue : requestValues) {
            boolean met = negative != meetsAny(requestValue);
            if (allValues && !met) {
                return Match.NO;
            }
            if (!allValues && met) {
                return Match.YES;
            }
        }
        return Match.of(allValues);
    }

    protected static List<String> nonNull(List<String> values) {
        return values == null ? Collections.<String>emptyList() : values;
    }
}
