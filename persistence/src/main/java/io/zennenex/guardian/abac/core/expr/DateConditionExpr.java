package io.zennenex.guardian.abac.core.expr;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DateLessThan / DateGreaterThan: whether the request's time is before / after one of the values.
 * Times are epoch milliseconds or ISO-8601 instants (2024-01-31T08:00:00Z); the request value may
 * also be a Date or a number of milliseconds.
 */
public class DateConditionExpr extends ConditionExpr {

    private final boolean lessThan;
    private final List<Long> times = new ArrayList<>();

    public DateConditionExpr(String conditionKey, String qualifier, String operator, List<String> values) {
        super(conditionKey, qualifier, operator);
        this.lessThan = "DateLessThan".equals(operator);
        for (String value : nonNull(values)) {
            times.add(toMillis(value));
        }
    }

    @Override
    protected boolean meetsAny(Object requestValue) {
        long time;
        if (requestValue instanceof Date) {
            time = ((Date) requestValue).getTime();
        } else if (requestValue instanceof Number) {
            time = ((Number) requestValue).longValue();
        } else {
            try {
                time = toMillis(String.valueOf(requestValue));
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        for (long t : times) {
            if (lessThan ? time < t : time > t) {
                return true;
            }
        }
        return false;
    }

    private static long toMillis(String value) {
        String text = value.trim();
        try {
            return text.matches("-?\\d+") ? Long.parseLong(text) : Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Illegal time: " + value, e);
        }
    }
}
