/*
 * Stores change-list entries (permission changes, quota changes and invalidation markers) per
 * component through the change-list DAO. It turns them into a versioned change list that clients
 * use to update their caches. The constructor sets up the DAO and the ChangeListCache only when
 * caching is enabled in configuration and DAO setup succeeds. getChangeList reads the component's
 * current maximum version from the DAO, fetches the entries between the client's version and that
 * version through the cache, and decodes each entry's JSON by its type. invalidate clears stored
 * entries and then saves an ALL/INVALID marker, which getChangeList turns into reset signals.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeListEntry;
import io.zennenex.guardian.common.model.internal.ChangeListVo;
import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;
import io.zennenex.guardian.common.model.internal.UserPermCacheEntryVo;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.core.util.JsonUtil;
import io.zennenex.guardian.persistence.cache.ChangeListCache;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records changes and provides change list for clients
 */
@Deprecated
public class ChangeManager {

  private static final Logger LOG = LoggerFactory.getLogger(ChangeManager.class);

  private static ChangeManager instance = new ChangeManager();

  /**
   * Fixed when the instance is created and put into every change list, so it stays the same for
   * the life of this instance.
   */
  private final long cacheStartTime = System.currentTimeMillis();

  private boolean cacheEnabled;
  private IChangeListDao changeListDao;
  private ChangeListCache changeListCache;

  private ChangeManager() {
    GuardianConfiguration conf = new GuardianConfiguration();

    cacheEnabled = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_CACHE_ENABLED.varname,
        GuardianVars.GUARDIAN_SERVER_CACHE_ENABLED.defaultBoolVal);

    if (cacheEnabled) {
      try {
        changeListDao = GuardianDaoFactory.getChangeListDao();
        changeListCache = ChangeListCache.getInstance(changeListDao);
      } catch (GuardianException e) {
        LOG.error("Failed to initialize ChangeListDaoImpl, disable cache", e);
        // On failure the DAO and cache fields are left unset and isCacheEnabled reports false.
        cacheEnabled = false;
      }
    }
  }

  public static ChangeManager getInstance() {
    return instance;
  }

  public long getStartTime() {
    return cacheStartTime;
  }

  public boolean isCacheEnabled() {
    return cacheEnabled;
  }

  /**
   * The value is stored as JSON with type PERM; getChangeList uses that type to decode it back to
   * UserPermCacheEntryVo.
   */
  public void addChange(String component, UserPermCacheEntryVo userPermCacheEntryVo) {
    ChangeListEntry entry = new ChangeListEntry();
    entry.setTimestamp(System.currentTimeMillis());
    entry.setComponent(component);
    entry.setEntity(JsonUtil.objectToJsonString(userPermCacheEntryVo));
    entry.setType(ChangeType.PERM);
    changeListDao.save(entry);
  }

  /**
   * Same as the PERM variant, but typed QUOTA and decoded as SimpleQuotaVo.
   */
  public void addChange(String component, SimpleQuotaVo simpleQuotaVo) {
    ChangeListEntry entry = new ChangeListEntry();
    entry.setTimestamp(System.currentTimeMillis());
    entry.setComponent(component);
    entry.setEntity(JsonUtil.objectToJsonString(simpleQuotaVo));
    entry.setType(ChangeType.QUOTA);
    changeListDao.save(entry);
  }

  /**
   * Generate change list
   *
   * @param component component that request the change list
   * @param startTime last time requesting change list
   * @param reqVersion last change version known to the client
   * @return changes after reqVersion up to the current version
   */
  public ChangeListVo getChangeList(String component, long startTime, long reqVersion) {
    ChangeListVo changeListVo = new ChangeListVo();
    changeListVo.setStartTime(cacheStartTime);

    // A null or empty component gets version -1 and no changes.
    if (StringUtils.isEmpty(component)) {
      changeListVo.setVersion(-1);
      return changeListVo;
    }

    long currentVersion = getCurrentVersion(component);
    changeListVo.setVersion(currentVersion);
    // With startTime 0 the client receives only the current version and no changes.
    if (startTime == 0) {
      return changeListVo;
    }

    // Example: reqVersion 5 and currentVersion 5 give an empty list without consulting the cache;
    // reqVersion 3 and currentVersion 5 look up the range from 3 to 5.
    List<ChangeListEntry> entries = getChangeListInternal(component, reqVersion, currentVersion);
    if (CollectionUtils.isNotEmpty(entries)) {
      List<UserPermCacheEntryVo> permList = new ArrayList<>();
      List<SimpleQuotaVo> quotaList = new ArrayList<>();

      for (ChangeListEntry entry : entries) {
        switch (entry.getType()) {
        case PERM:
          UserPermCacheEntryVo userPermCacheEntryVo =
              JsonUtil.jsonStringToObject(entry.getEntity(), UserPermCacheEntryVo.class);
          // An entry whose JSON decodes to null is skipped.
          if (userPermCacheEntryVo != null) {
            List<String> users = userPermCacheEntryVo.getUsers();
            List<String> dataSource = null;
            if (userPermCacheEntryVo.getPermVo() != null) {
              dataSource = userPermCacheEntryVo.getPermVo().getDataSource();
            }
            // An INVALID_SUBTREE entry with no users and no data sources becomes a plain INVALID
            // entry with null fields.
            if (CollectionUtils.isEmpty(users)
                && CollectionUtils.isEmpty(dataSource)
                && userPermCacheEntryVo.getStatus() == CacheStatus.INVALID_SUBTREE
            ) {
              UserPermCacheEntryVo cacheEntryVo = new UserPermCacheEntryVo(null, null, CacheStatus.INVALID);
              permList.add(cacheEntryVo);
            } else {
              permList.add(userPermCacheEntryVo);
            }
          }
          break;
        case QUOTA:
          SimpleQuotaVo simpleQuotaVo = JsonUtil.jsonStringToObject(entry.getEntity(), SimpleQuotaVo.class);
          if (simpleQuotaVo != null) {
            quotaList.add(simpleQuotaVo);
          }
          break;
        case RESOURCE:
        case ALL:
          // do not update client cache except when status is invalid or rename
          if (entry.getCacheStatus() == CacheStatus.INVALID || entry.getCacheStatus() == CacheStatus.RENAME) {
            SimpleQuotaVo quotaVo = new SimpleQuotaVo(null);
            quotaList.add(quotaVo);
            UserPermCacheEntryVo cacheEntryVo = new UserPermCacheEntryVo(null, null, CacheStatus.INVALID);
            permList.add(cacheEntryVo);
          }
          break;
        default:
          LOG.warn("Illegal change entry found: {}", entry);
        }
      }

      // Empty lists are sent as null rather than as empty lists.
      changeListVo.setPermChanges(permList.isEmpty() ? null : permList);
      changeListVo.setQuotaChanges(quotaList.isEmpty() ? null : quotaList);
    }
    return changeListVo;
  }

  public void invalidate(Session session) throws GuardianException {
    // Needs the updateResource permission; afterwards all stored entries are cleared and a marker
    // with a null component is saved.
    if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", "updateResource")) {
      throw new GuardianException(403,
          new String[]{"only authorized users can invalidate guardian cache"});
    }
    int count = changeListDao.clearChangeList();
    LOG.info("Invalidate all changelist, [{}] changes cleared.", count);
    addInvalidateSign(null);
  }

  public void invalidate(Session session, String component) throws GuardianException {
    // Allowed with the global updateResource permission or with admin access to this component;
    // only that component's entries are cleared.
    if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", "updateResource")
        && !AuthUtil.checkAdminAccess(session, component)) {
      throw new GuardianException(403,
          new String[]{"only authorized users can invalidate guardian cache"});
    }
    int count = changeListDao.clearChangeList(component);
    LOG.info("Invalidate changelist for component [{}], [{}] changes cleared.", component, count);
    addInvalidateSign(component);
  }

  private List<ChangeListEntry> getChangeListInternal(String component, long lastVersion, long currentVersion) {
    // The cache is keyed by component together with both versions, so each distinct range is its
    // own cache entry.
    return lastVersion >= currentVersion
        ? Collections.<ChangeListEntry>emptyList()
        : changeListCache.getChangeList(new ChangeListCache.ChangeListKey(component, lastVersion, currentVersion));
  }

  private long getCurrentVersion(String component) {
    long version = changeListDao.getMaxVersion(component);
    LOG.debug("Current change version of component [{}] is: {}", component, version);
    return version;
  }

  /**
   * Marker entry of type ALL with status INVALID; a null component is used for the global
   * invalidate.
   */
  private void addInvalidateSign(String component) {
    ChangeListEntry entry = new ChangeListEntry();
    entry.setTimestamp(System.currentTimeMillis());
    entry.setComponent(component);
    entry.setCacheStatus(CacheStatus.INVALID);
    entry.setType(ChangeType.ALL);
    changeListDao.save(entry);
  }
}
