/*
 * Caches the boolean outcome of access checks per user and per pair of data-source path and
 * action. The cache is a size-bounded Guava cache that, when an expiry time is configured, also
 * drops entries a fixed time after they are written. get() and put() serve callers and skip
 * grantable checks. reload() applies change-list entries handed over by PeriodCacheUpdater, and
 * the invalidate methods remove entries by scanning the key set. The wrapped cache is registered
 * with the shared metrics display under a name unique to this instance.
 */
package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.client.cache.metrics.MetricsReporter;
import io.zennenex.guardian.client.cache.metrics.PeriodCacheMetricsDisplay;
import io.zennenex.guardian.com.google.common.cache.CacheBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.SimplePermVo;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckAccessCache implements GuardianCache, MetricsReporter {

    private static final Logger LOG = LoggerFactory.getLogger(CheckAccessCache.class);
    private StatisticalCache<UserPermKey, Boolean> cache;
    private PeriodCacheMetricsDisplay metricsDisplay;
    /**
     * A random UUID keeps the name distinct when several instances register with the same
     * singleton display.
     */
    private final String CACHE_NAME;

    public CheckAccessCache(GuardianConfiguration conf) {
        this.metricsDisplay = PeriodCacheMetricsDisplay.getInstance();
        this.CACHE_NAME = "CheckAccessCache-" + UUID.randomUUID().toString();
        long expiredTime = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.defaultLongVal);
        long size = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_SIZE.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_SIZE.defaultLongVal);
        // A positive expiry turns on expire-after-write. PeriodCacheUpdater.start() returns
        // without polling in exactly this case, so entries are either aged out here or kept
        // current by server changes, not both.
        if (expiredTime > 0) {
            this.cache = new StatisticalCache<>(CacheBuilder.newBuilder()
                    .maximumSize(size)
                    .expireAfterWrite(expiredTime, TimeUnit.MILLISECONDS)
                    .build());
        } else {
            this.cache = new StatisticalCache<>(CacheBuilder.newBuilder().maximumSize(size).build());
        }
    }

    /**
     * Returns null both for grantable checks and for misses, so callers cannot tell them apart.
     * The key holds only the data source and action, and must be built the same way as in put()
     * and invalidate(String, PermissionVo) to match.
     */
    public Boolean get(String user, PermissionVo permissionVo) {
        if (permissionVo.isGrantable()) {
            return null;
        }
        return cache.getIfPresent(
                new UserPermKey(user, new SimplePermVo(permissionVo.getDataSource(),
                        permissionVo.getAction())));
    }

    public void put(String user, PermissionVo permissionVo, Boolean granted) {
        // grantable checks are not cached
        if (permissionVo.isGrantable()) {
            return;
        }
        cache.put(new UserPermKey(user, new SimplePermVo(permissionVo.getDataSource(),
                permissionVo.getAction())), granted);
    }

    @Override
    public void reload(String user, Object changedObj, CacheStatus status) {
        // A null change object is accepted and means no specific permission; any other type that
        // is not SimplePermVo is logged and ignored.
        if (changedObj!= null && !(changedObj instanceof SimplePermVo)) {
            LOG.error("Error data type loaded for CheckAccessCache");
            return;
        }

        SimplePermVo permVo = (SimplePermVo) changedObj;

        // No user given: the change applies to the entries of all users
        if (StringUtils.isEmpty(user)) {
            if (permVo != null) {
                Iterator<UserPermKey> it = cache.asMap().keySet().iterator();
                while (it.hasNext()){
                    UserPermKey key = it.next();
                    // GRANTED needs a user whose entry can be set to true, so without one the
                    // change is skipped for every key.
                    if (status == CacheStatus.GRANTED) {
                        LOG.warn("Reload an incorrect change: user: null, permVo: {}, status: {}",
                                permVo, status);
                        continue;
                    } else if (status == CacheStatus.INVALID_SUBTREE) {
                        LOG.info("Invalidate subtree cache for permObj {}", permVo.getDataSource());
                        if (isInSubTree(permVo.getDataSource(), key.getSimplePermVo().getDataSource())) {
                            cache.invalidate(key);
                        }
                    } else if (StringUtils.isEmpty(permVo.getAction())) { // invalid obj
                        LOG.info("Invalidate cache for permObj {}", permVo.getDataSource());
                        if (key.getSimplePermVo().getDataSource().equals(permVo.getDataSource())) {
                            cache.invalidate(key);
                        }
                    } else {
                        LOG.info("Invalidate cache for permVo {}", permVo);
                        if (key.getSimplePermVo().getDataSource().equals(permVo.getDataSource())
                                && key.getSimplePermVo().getAction().equals(permVo.getAction())) {
                            cache.invalidate(key);
                        }
                    }
                }
            } else if (user == null && status == CacheStatus.INVALID) {
                // Invalidate All caches for this component
                LOG.info("Invalid all perm caches for this component in server's request");
                cache.invalidateAll();
            }
        } else { // user is not null
            Iterator<UserPermKey> it = cache.asMap().keySet().iterator();
            while (it.hasNext()) {
                UserPermKey key = it.next();
                // permVo is null, invalidate user's all permissions
                if (permVo == null && (status == CacheStatus.REVOKED || status == CacheStatus.INVALID)
                        && key.getUsername().equals(user)) {
                    LOG.debug("Invalidate cache for user {}", user);
                    cache.invalidate(key);
                }

                // Invalidate this permission's cache
                if (permVo != null && key.getSimplePermVo().equals(permVo) && key.getUsername().equals(user)) {
                    // This runs only for keys already present, so GRANTED turns an existing entry
                    // to true but never adds a new one.
                    switch (status) {
                        case REVOKED:
                        case INVALID:
                            LOG.info("Invalidate cache for {} - {}", user, permVo);
                            cache.invalidate(key);
                            break;
                        case GRANTED:
                            LOG.info("Update cache for {} - {} to {}", user, permVo, status);
                            cache.put(key, true);
                            break;
                        default:
                            // do nothing
                    }
                }
            }
        }
    }

    @Override
    public void invalidate(List<String> dataSource) {
        Iterator<UserPermKey> iterator = cache.asMap().keySet().iterator();
        while (iterator.hasNext()){
            UserPermKey key = iterator.next();
            SimplePermVo simplePermVo = key.getSimplePermVo();
            if (simplePermVo != null && Objects.equals(dataSource, simplePermVo.getDataSource())) {
                cache.invalidate(key);
            }
        }
    }

    /**
     * Objects.equals lets a null user match keys stored with a null user name.
     */
    public void invalidate(String user) {
        Iterator<UserPermKey> iterator = cache.asMap().keySet().iterator();
        while (iterator.hasNext()){
            UserPermKey key = iterator.next();
            if (Objects.equals(user, key.getUsername())) {
                cache.invalidate(key);
            }
        }
    }

    public void invalidate(String user, List<String> dataSource) {
        Iterator<UserPermKey> iterator = cache.asMap().keySet().iterator();
        while (iterator.hasNext()){
            UserPermKey key = iterator.next();
            if (Objects.equals(user, key.getUsername()) &&
                    key.getSimplePermVo() != null && Objects.equals(dataSource,
                    key.getSimplePermVo().getDataSource())) {
                cache.invalidate(key);
            }
        }
    }

    /**
     * Removes the single key built from data source and action, as in put(); a null permission is
     * ignored.
     */
    public void invalidate(String user, PermissionVo permissionVo) {
        if (permissionVo == null) {
            return;
        }
        cache.invalidate(new UserPermKey(user,
                new SimplePermVo(permissionVo.getDataSource(), permissionVo.getAction())));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * Judge whether node is a descendant of root.
     */
    private static boolean isInSubTree(List<String> root, List<String> node) {
        if (root == null || node == null || root.isEmpty() || node.isEmpty() || node.size() < root.size()) {
            return false;
        }
        for (int i = 0; i < root.size(); ++i) {
            if (!root.get(i).equals(node.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // This fixed text is what PeriodCacheUpdater.register() prints when it logs the registered
        // cache.
        return "CheckAccessCache";
    }

    @Override
    public void startMetricsReport() {
        // Registration and removal use the same name plus ".cache", so the two must stay in step.
        metricsDisplay.register(CACHE_NAME + ".cache", cache);
    }

    @Override
    public void stopMetricsReport() {
        metricsDisplay.remove(CACHE_NAME + ".cache");
    }

}
