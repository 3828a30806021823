/*
 * Checks what the client caches use as keys and when entries leave them. CheckAccessCache keys
 * entries by user, data-source path and action, but not by component. Grantable checks bypass it,
 * a subtree invalidation drops only entries below the changed node, and entries expire after the
 * configured time. QuotaCache keys by data source and also remembers that a quota does not exist,
 * until a component-wide invalidation.
 */
package io.zennenex.guardian.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.SimplePermVo;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CacheKeyTest {

  private static final List<String> TABLE = Arrays.asList("db1", "t1");

  /**
   * Only the expiry time is set. Tests that do not exercise expiry pass 0 and still expect their
   * entries to stay.
   */
  private static GuardianConfiguration conf(long expiredMillis) {
    GuardianConfiguration conf = new GuardianConfiguration(false);
    conf.setLong(GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.varname, expiredMillis);
    return conf;
  }

  @Test
  void checkAccessKeyIsUserDataSourceAndAction() {
    CheckAccessCache cache = new CheckAccessCache(conf(0));
    cache.put("u1", new PermissionVo("inceptor1", TABLE, "SELECT"), true);

    // Equal values from other objects hit; the component is not part of the key.
    assertEquals(Boolean.TRUE, cache.get("u1", new PermissionVo("other", Arrays.asList("db1", "t1"), "SELECT")));
    // A different action or a different user misses, so both are part of the key.
    assertNull(cache.get("u1", new PermissionVo("inceptor1", TABLE, "INSERT")));
    assertNull(cache.get("u2", new PermissionVo("inceptor1", TABLE, "SELECT")));

    // Grantable checks are neither stored nor answered.
    PermissionVo grantable = new PermissionVo("inceptor1", TABLE, "SELECT", false, true, false);
    cache.put("u1", grantable, false);
    assertNull(cache.get("u1", grantable));
  }

  @Test
  void subtreeChangeForAllUsersDropsOnlyEntriesUnderTheNode() {
    CheckAccessCache cache = new CheckAccessCache(conf(0));
    cache.put("u1", new PermissionVo("c", TABLE, "SELECT"), true);
    cache.put("u2", new PermissionVo("c", Arrays.asList("db2", "t1"), "SELECT"), true);

    // A null user invalidates the db1 subtree for all users. u1's db1/t1 entry goes, while u2's
    // db2/t1 entry stays.
    cache.reload(null, new SimplePermVo(Collections.singletonList("db1"), null), CacheStatus.INVALID_SUBTREE);

    assertNull(cache.get("u1", new PermissionVo("c", TABLE, "SELECT")));
    assertEquals(Boolean.TRUE, cache.get("u2", new PermissionVo("c", Arrays.asList("db2", "t1"), "SELECT")));
  }

  @Test
  void entriesExpireAfterTheConfiguredTime() throws InterruptedException {
    // Entries expire after 50 ms; the 150 ms sleep leaves a wide margin, so the final miss does
    // not depend on tight timing.
    CheckAccessCache cache = new CheckAccessCache(conf(50));
    cache.put("u1", new PermissionVo("c", TABLE, "SELECT"), true);
    assertEquals(Boolean.TRUE, cache.get("u1", new PermissionVo("c", TABLE, "SELECT")));
    Thread.sleep(150);
    assertNull(cache.get("u1", new PermissionVo("c", TABLE, "SELECT")));
  }

  @Test
  void quotaKeyIsTheDataSourceAndAbsenceIsRememberedUntilAComponentChange() {
    QuotaCache cache = new QuotaCache(conf(0));
    QuotaVo quota = new QuotaVo("yarn1", Arrays.asList("CAPACITY_SCHEDULER", "root"));
    cache.put(quota);
    // Records that the "gone" path has no quota, so getWhetherExisting answers false rather than
    // null.
    cache.putNotExisting(new QuotaVo("yarn1", Arrays.asList("CAPACITY_SCHEDULER", "gone")));

    // Another component with the same data-source path gets the stored quota back.
    assertEquals(quota, cache.get(new QuotaVo("other", Arrays.asList("CAPACITY_SCHEDULER", "root"))));
    assertFalse(cache.getWhetherExisting(new QuotaVo("yarn1", Arrays.asList("CAPACITY_SCHEDULER", "gone"))));

    // An INVALID reload clears both stored quotas and remembered absences, so both lookups return
    // null afterwards.
    cache.reload(null, new SimpleQuotaVo(Collections.emptyList()), CacheStatus.INVALID);
    assertNull(cache.get(quota));
    assertNull(cache.getWhetherExisting(new QuotaVo("yarn1", Arrays.asList("CAPACITY_SCHEDULER", "gone"))));
  }
}
