package io.zennenex.guardian.common.model.internal;

/**
 * What a change list entry changed: a permission, a quota, a resource, or everything of its
 * component (a null component meaning all components).
 */
public enum ChangeType {
    PERM,
    QUOTA,
    RESOURCE,
    ALL
}
