package io.zennenex.guardian.common.model.internal.v2;

import io.zennenex.guardian.common.model.internal.ChangeType;

/**
 * A change kept in the change list; each kind tells its type.
 */
public abstract class Change {

    public abstract ChangeType type();
}
