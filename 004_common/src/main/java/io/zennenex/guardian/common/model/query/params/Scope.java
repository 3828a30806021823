package io.zennenex.guardian.common.model.query.params;

/**
 * How deep a search under a resource goes: its direct children only, or the whole subtree.
 */
public enum Scope {
    ONE_LEVEL,
    SUBTREE
}
