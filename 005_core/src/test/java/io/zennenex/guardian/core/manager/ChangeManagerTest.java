/*
 * Checks that changes written through ChangeManager come back from getChangeList with their users,
 * permission, status and quota path intact. It also covers which callers get no entries and how an
 * invalidation shows up. Each test starts from an emptied change list on the migrated schema.
 */
package io.zennenex.guardian.core.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeListVo;
import io.zennenex.guardian.common.model.internal.SimplePermVo;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;
import io.zennenex.guardian.common.model.internal.UserPermCacheEntryVo;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.flyway.Migrator;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The change list clients pull (/api/v1/changes), on the test database named by
 * src/test/resources/guardian-site.xml.
 */
class ChangeManagerTest {

    /**
     * getInstance hands out one shared manager, so entries left by one test would reach the next
     * without the clearing below.
     */
    private final ChangeManager changeManager = ChangeManager.getInstance();

    @BeforeEach
    void clearChangeList() throws Exception {
        // Migrating first makes sure the change-list table exists before it is cleared.
        Migrator.migrate("classpath:flyway");
        GuardianDaoFactory.getChangeListDao().clearChangeList();
    }

    @Test
    void permissionAndQuotaChangesComeBackAsWritten() {
        UserPermCacheEntryVo grant = new UserPermCacheEntryVo(Collections.singletonList("alice"),
                new SimplePermVo(Arrays.asList("/", "data"), "READ"), CacheStatus.GRANTED);
        changeManager.addChange("hdfs1", grant);
        changeManager.addChange("hdfs1", new SimpleQuotaVo(Arrays.asList("/", "data")));

        // The permission and quota entries come back as separate lists of one change list, and its
        // version is used below.
        ChangeListVo changes = changeManager.getChangeList("hdfs1", 1, 0);
        UserPermCacheEntryVo read = changes.getPermChanges().get(0);
        assertEquals(Collections.singletonList("alice"), read.getUsers());
        assertEquals(grant.getPermVo(), read.getPermVo());
        assertEquals(CacheStatus.GRANTED, read.getStatus());
        assertEquals(Collections.singletonList(new SimpleQuotaVo(Arrays.asList("/", "data"))),
                changes.getQuotaChanges());

        // a client that is up to date, or that has just started, gets no entries
        assertNull(changeManager.getChangeList("hdfs1", 1, changes.getVersion()).getPermChanges());
        // A 0 in the second argument gives no entries even from version 0.
        assertNull(changeManager.getChangeList("hdfs1", 0, 0).getPermChanges());
        // An empty service name gives version -1.
        assertEquals(-1, changeManager.getChangeList("", 1, 0).getVersion());
    }

    @Test
    void invalidationsTellClientsToDropTheirCaches() throws Exception {
        // Null users and permission are accepted for an invalidation entry.
        changeManager.addChange("hdfs1", new UserPermCacheEntryVo(null, null, CacheStatus.INVALID_SUBTREE));
        UserPermCacheEntryVo widened = changeManager.getChangeList("hdfs1", 1, 0).getPermChanges().get(0);
        // An INVALID_SUBTREE entry is read back as INVALID.
        assertEquals(CacheStatus.INVALID, widened.getStatus());

        changeManager.invalidate(null, "hdfs1");
        ChangeListVo changes = changeManager.getChangeList("hdfs1", 1, 0);
        // Only one entry comes back, although the INVALID_SUBTREE entry was written before.
        assertEquals(1, changes.getPermChanges().size());
        assertEquals(CacheStatus.INVALID, changes.getPermChanges().get(0).getStatus());
        // invalidate also adds a quota entry with a null path.
        assertEquals(Collections.singletonList(new SimpleQuotaVo(null)), changes.getQuotaChanges());
    }
}
