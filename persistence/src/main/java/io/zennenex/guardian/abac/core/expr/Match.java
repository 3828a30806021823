package io.zennenex.guardian.abac.core.expr;

/**
 * Outcome of evaluating an expression for a request. UNKNOWN means the request lacks what the
 * expression needs, e.g. a condition key missing from the environment.
 */
public enum Match {
    YES, NO, UNKNOWN;

    public static Match of(boolean b) {
        return b ? YES : NO;
    }
}
