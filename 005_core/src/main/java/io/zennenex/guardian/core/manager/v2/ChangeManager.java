/*
 * Records change entries per component and serves them back to clients that sync by version
 * number. Each write path (addChange, the invalidate signs and the rename sign) turns a change
 * object into a JSON tree, tags it with the runtime class's simple name under "type", and saves it
 * through the DAO. getChangeList reads the current maximum version from the DAO and fetches the
 * entries between the client's last synced version and that version through ChangeListCache. When
 * caching is enabled, a daemon timer started in the constructor repeatedly deletes entries older
 * than the configured expiry.
 */
package io.zennenex.guardian.core.manager.v2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeListEntry;
import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.common.model.internal.v2.Change;
import io.zennenex.guardian.common.model.internal.v2.ChangeList;
import io.zennenex.guardian.common.model.internal.v2.ResourceChange;
import io.zennenex.guardian.common.model.rest.RenameNodeRequestVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.core.util.JsonUtil;
import io.zennenex.guardian.persistence.cache.ChangeListCache;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("changeManagerV2")
public class ChangeManager {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeManager.class);

    /**
     * Shared by all instances and used only to turn change objects into JSON trees; the static
     * block sets it not to fail on unknown properties.
     */
    private static final ObjectMapper JSON_PARSER;

    /**
     * Added to every stored entity so a reader can tell which Change class produced it, e.g.
     * "type":"ResourceChange".
     */
    private static final String KEY_CHANGE_TYPE = "type";

    static {
        JSON_PARSER = new ObjectMapper();
        JSON_PARSER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Wall-clock millis at construction, sent as startTime in every ChangeList this manager
     * returns.
     */
    private final long cacheStartTime;

    private boolean cacheEnabled;

    private IChangeListDao changeListDao;

    private ChangeListCache changeListCache;

    /**
     * The expiry time is read and the purge timer started only when the cache flag is true, so
     * with caching off this class never deletes entries by age.
     */
    public ChangeManager(Environment env, IChangeListDao changeListDao) {
        this.cacheStartTime = System.currentTimeMillis();
        this.changeListDao = changeListDao;
        this.changeListCache = ChangeListCache.getInstance(changeListDao);
        this.cacheEnabled = env.getProperty(GuardianVars.GUARDIAN_SERVER_CACHE_ENABLED.varname, Boolean.class,
                GuardianVars.GUARDIAN_SERVER_CACHE_ENABLED.defaultBoolVal);
        if (this.cacheEnabled) {
            long cacheExpireTime = env.getProperty(GuardianVars.GUARDIAN_SERVER_CACHE_EXPIRED_TIME.varname, Long.class,
                    GuardianVars.GUARDIAN_SERVER_CACHE_EXPIRED_TIME.defaultLongVal);
            // Daemon thread, so it does not hold the JVM open; the first run waits one expiry
            // period and then repeats every period. With an expiry of 600000 ms, a run at time T
            // deletes entries stamped before T - 600000.
            Timer timer = new Timer("guardian-server-changelist-invalidator", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    removeExpiredChanges(System.currentTimeMillis() - cacheExpireTime);
                }
            }, cacheExpireTime, cacheExpireTime);
            LOG.info("Start ChangeManager, cache start time: {}, cache expire time: {}", cacheStartTime, cacheExpireTime);
        }
    }

    public long getStartTime() {
        return cacheStartTime;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void addChange(String component, Change change) {
        ChangeListEntry changeListEntry = new ChangeListEntry();
        changeListEntry.setTimestamp(System.currentTimeMillis());
        changeListEntry.setComponent(component);
        // Converted to a tree rather than a string so the type field can be added; the resulting
        // string is what getChangeList later hands to clients.
        final ObjectNode jsonNode = JSON_PARSER.valueToTree(change);
        jsonNode.put(KEY_CHANGE_TYPE, change.getClass().getSimpleName());
        changeListEntry.setEntity(JsonUtil.objectToJsonString(jsonNode));
        changeListEntry.setType(change.type());
        changeListDao.save(changeListEntry);
    }

    /**
     * Always reports the current version; changes are added only for a non-initial request. With
     * lastSyncVersion 5 and current version 9, the cache is asked for key (component, 5, 9); with
     * lastSyncVersion 9 or higher, the list is empty.
     */
    public ChangeList getChangeList(String component, long startTime, long lastSyncVersion) {
        ChangeList changeList = new ChangeList();
        changeList.setStartTime(cacheStartTime);
        // Read before the initial-request check so a first-time caller still learns the version to
        // sync from next time.
        long currentVersion = getCurrentVersion(component);
        changeList.setVersion(currentVersion);
        // startTime 0 marks an initial request: only the current version is returned, without changes
        if (startTime == 0) {
            return changeList;
        }
        List<ChangeListEntry> changeListEntries = getChangeListInternal(component, lastSyncVersion, currentVersion);
        // A null result from the cache leaves changes unset on the response instead of setting an
        // empty list.
        if (changeListEntries != null) {
            List<String> changes = changeListEntries.stream().map(ChangeListEntry::getEntity).collect(Collectors.toList());
            changeList.setChanges(changes);
        }
        return changeList;
    }

    /**
     * Wipes every component's entries, then writes one subtree invalidation sign, so the store
     * still holds an entry telling clients to drop their caches.
     */
    @RequireAdminPriv("updateResource")
    public void invalidate(SessionVo sessionVo) throws GuardianException {
        int deleteNum = changeListDao.clearChangeList();
        LOG.info("Invalidate all changelist, [{}] changes cleared.", deleteNum);
        addInvalidateSign();
    }

    /**
     * Authorization happens in the body: the caller passes with updateResource or as global admin
     * of this component, otherwise 403. Only this component's entries are cleared before its
     * subtree sign is written.
     */
    @SelfDefinedAuth
    public void invalidate(SessionVo sessionVo, String component) throws GuardianException {
        if (!AuthUtil.checkAuthorized(sessionVo, "updateResource") &&
                !AuthUtil.checkGlobalAdmin(sessionVo, component)) {
            throw new GuardianException(403, new String[]{"updateResource"});
        }
        int deleteNum = changeListDao.clearChangeList(component);
        LOG.info("Invalidate changelist for component [{}], [{}] changes cleared.", component, deleteNum);
        addInvalidateSign(component);
    }

    /**
     * The entry is filed under the resource's service name. The entity carries INVALID_SUBTREE or
     * INVALID according to the flag, while the entry's own cacheStatus is set to INVALID in both
     * cases.
     */
    public void addInvalidateSign(ResourceVo resourceVo, boolean invalidateSubTree) {
        ChangeListEntry changeListEntry = new ChangeListEntry();
        changeListEntry.setTimestamp(System.currentTimeMillis());
        changeListEntry.setComponent(resourceVo.getServiceName());
        ResourceChange change = new ResourceChange(resourceVo,
                invalidateSubTree ? CacheStatus.INVALID_SUBTREE : CacheStatus.INVALID);
        final ObjectNode jsonNode = JSON_PARSER.valueToTree(change);
        jsonNode.put(KEY_CHANGE_TYPE, change.getClass().getSimpleName());
        changeListEntry.setEntity(JsonUtil.objectToJsonString(jsonNode));
        changeListEntry.setCacheStatus(CacheStatus.INVALID);
        changeListEntry.setType(ChangeType.RESOURCE);
        changeListDao.save(changeListEntry);
    }

    /**
     * Filed under the new resource's service name; the entity holds both old and new resources so
     * readers can map one to the other.
     */
    public void addRenameNodeSign(RenameNodeRequestVo renameNodeVo) {
        ChangeListEntry changeListEntry = new ChangeListEntry();
        changeListEntry.setTimestamp(System.currentTimeMillis());
        changeListEntry.setComponent(renameNodeVo.getNewResourceVo().getServiceName());
        ResourceChange change = new ResourceChange(renameNodeVo.getOldResourceVo(),
            renameNodeVo.getNewResourceVo());
        final ObjectNode jsonNode = JSON_PARSER.valueToTree(change);
        jsonNode.put(KEY_CHANGE_TYPE, change.getClass().getSimpleName());
        changeListEntry.setEntity(JsonUtil.objectToJsonString(jsonNode));
        changeListEntry.setCacheStatus(CacheStatus.RENAME);
        changeListEntry.setType(ChangeType.RESOURCE);
        changeListDao.save(changeListEntry);
    }

    /**
     * A resource with only a service name, invalidated with its whole subtree.
     */
    public void addInvalidateSign(String component) {
        addInvalidateSign(new ResourceVo.Builder().serviceName(component).build(), true);
    }

    /**
     * The cache is consulted only when the client is behind; an equal or newer start version
     * yields an empty list without a lookup.
     */
    private List<ChangeListEntry> getChangeListInternal(String component, long startVersion, long currentVersion) {
        if (startVersion < currentVersion) {
            return changeListCache.getChangeList(new ChangeListCache.ChangeListKey(component, startVersion, currentVersion));
        } else {
            return Collections.emptyList();
        }
    }

    private long getCurrentVersion(String component) {
        // if component is not empty, return the specified component version, else the global version
        long version = StringUtils.isNotEmpty(component) ? changeListDao.getMaxVersion(component)
                : changeListDao.getMaxVersion();
        LOG.debug("Current change version of component [{}] is: {}", component, version);
        return version;
    }

    /**
     * expiredTime is an absolute timestamp cutoff, passed to the timestamp overload of
     * clearChangeList rather than the per-component one.
     */
    private void removeExpiredChanges(long expiredTime) {
        int deleteNum = changeListDao.clearChangeList(expiredTime);
        LOG.info("Remove changelist before timestamp [{}], [{}] changes cleared.", expiredTime, deleteNum);
    }

    /**
     * Used by the global invalidate: signs an empty ResourceVo with subtree invalidation.
     */
    private void addInvalidateSign() {
        addInvalidateSign(new ResourceVo(), true);
    }
}
