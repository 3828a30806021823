/*
 * Saves change list entries for components a and b and one entry with no component. It checks each
 * component's highest version, the range of changes read through ChangeListCache, and the row
 * counts the clear methods remove.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeListEntry;
import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.cache.ChangeListCache;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ChangeListDaoImplTest {

    /**
     * A null component makes a global entry of type ALL marked INVALID; any other component gets a
     * PERM entry with no cache status.
     */
    private static ChangeListEntry entry(String component) {
        ChangeListEntry entry = new ChangeListEntry();
        entry.setTimestamp(System.currentTimeMillis());
        entry.setComponent(component);
        entry.setType(component == null ? ChangeType.ALL : ChangeType.PERM);
        entry.setCacheStatus(component == null ? CacheStatus.INVALID : null);
        entry.setEntity("{}");
        return entry;
    }

    @Test
    void versionsChangesPerComponent() throws Exception {
        TestDb.migrateAndClear("change_list");
        IChangeListDao dao = GuardianDaoFactory.getChangeListDao();
        ChangeListEntry a1 = entry("a");
        // save writes the assigned version back into the entry, and the assertions compare against
        // it.
        dao.save(a1);
        ChangeListEntry b1 = entry("b");
        dao.save(b1);
        ChangeListEntry all = entry(null);
        dao.save(all);
        ChangeListEntry a2 = entry("a");
        dao.save(a2);

        // The global entry counts for every component: b's newest own entry b1 is older than it,
        // and c has none, so both report the global version.
        assertEquals(a2.getVersion(), dao.getMaxVersion("a"));
        assertEquals(all.getVersion(), dao.getMaxVersion("b"));
        assertEquals(all.getVersion(), dao.getMaxVersion("c"));

        // The range from a1 to a2 excludes a1 itself and b's entry, leaving the global entry and
        // a2 in version order.
        List<ChangeListEntry> changes = ChangeListCache.getInstance(dao)
                .getChangeList(new ChangeListCache.ChangeListKey("a", a1.getVersion(), a2.getVersion()));
        assertEquals(Arrays.asList(all.getVersion(), a2.getVersion()),
                changes.stream().map(ChangeListEntry::getVersion).collect(Collectors.toList()));
        assertEquals(CacheStatus.INVALID, changes.get(0).getCacheStatus());

        // Clearing a removes a1 and a2, so a's highest version falls back to the global entry.
        assertEquals(2, dao.clearChangeList("a"));
        assertEquals(all.getVersion(), dao.getMaxVersion("a"));
        // The remaining two rows, b1 and the global entry, go next; with the table empty the
        // highest version is 0.
        assertEquals(2, dao.clearChangeList());
        assertEquals(0, dao.getMaxVersion("b"));
    }
}
