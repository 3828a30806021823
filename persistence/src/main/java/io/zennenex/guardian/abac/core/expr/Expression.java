package io.zennenex.guardian.abac.core.expr;

/**
 * One test of a statement: on the action, on the user's name, groups or roles, or a condition on
 * the environment.
 */
public interface Expression {

    Match evaluate(Request request);
}
