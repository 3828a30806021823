package io.zennenex.guardian.common.model.query.params;

/** SHELL */
public enum Scope {
}
