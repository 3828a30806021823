/*
 * Matches one request value against the condition's strings: by exact equality, or by glob
 * patterns when the operator ends in Like, as StringLike and StringNotLike both do. The
 * constructor copies the values and, for Like operators only, compiles each into a Pattern once.
 * meetsAny then chooses the check by whether any pattern exists.
 */
package io.zennenex.guardian.abac.core.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * StringEquals / StringNotEquals compare the text of the request value with the values, case
 * included. StringLike / StringNotLike match it against patterns where * stands for any
 * characters and ? for one.
 */
public class StringConditionExpr extends ConditionExpr {

    private final List<String> values;
    private final List<Pattern> patterns = new ArrayList<>();

    public StringConditionExpr(String conditionKey, String qualifier, String operator, List<String> values) {
        super(conditionKey, qualifier, operator);
        this.values = new ArrayList<>(nonNull(values));
        // A Like operator with an empty value list compiles no patterns, so meetsAny falls through
        // to values.contains on an empty list and gives false.
        if (operator.endsWith("Like")) {
            for (String value : this.values) {
                patterns.add(toPattern(value));
            }
        }
    }

    @Override
    protected boolean meetsAny(Object requestValue) {
        String text = String.valueOf(requestValue);
        if (patterns.isEmpty()) {
            return values.contains(text);
        }
        for (Pattern pattern : patterns) {
            if (pattern.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "db_*.t?" becomes quote("db_") + ".*" + quote(".t") + ".", which matches
     * "db_sales.tx" but not "db_sales.tsv". Each literal run is quoted, so regex characters such
     * as . or + in it match only themselves.
     */
    private static Pattern toPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets * and ? match line breaks too.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
