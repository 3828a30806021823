package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.model.internal.ChangeListEntry;

import java.util.List;

/**
 * Changes clients fetch to update their caches, numbered by a growing version. An entry with a
 * null component concerns every component.
 */
public interface IChangeListDao {

    /**
     * Stores the entry and sets the version it got on it.
     */
    void save(ChangeListEntry entry);

    /**
     * Deletes every entry. Returns how many were deleted.
     */
    int clearChangeList();

    /**
     * Deletes the entries of the component. Returns how many were deleted.
     */
    int clearChangeList(String component);

    /**
     * The highest version of the entries for the component (or for every component); 0 when none.
     */
    long getMaxVersion(String component);

    /**
     * The entries for the component (or for every component) with lastVersion &lt; version &lt;=
     * currentVersion, in version order.
     */
    List<ChangeListEntry> getChangeList(String component, long lastVersion, long currentVersion);
}
