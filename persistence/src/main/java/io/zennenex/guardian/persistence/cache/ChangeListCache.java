package io.zennenex.guardian.persistence.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.internal.ChangeListEntry;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the change lists clients asked for, so that the many clients of a component asking for
 * the same versions share one query. Entries expire after guardian.server.cache.expired.time
 * milliseconds.
 */
public class ChangeListCache {

    private static final long MAX_SIZE = 10000;

    private static ChangeListCache instance;

    private final LoadingCache<ChangeListKey, List<ChangeListEntry>> cache;

    private ChangeListCache(final IChangeListDao changeListDao) {
        GuardianConfiguration conf = new GuardianConfiguration();
        long expiredTime = conf.getLong(GuardianVars.GUARDIAN_SERVER_CACHE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_SERVER_CACHE_EXPIRED_TIME.defaultLongVal);
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(expiredTime, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<ChangeListKey, List<ChangeListEntry>>() {
                    @Override
                    public List<ChangeListEntry> load(ChangeListKey key) {
                        return changeListDao.getChangeList(key.component, key.lastVersion, key.currentVersion);
                    }
                });
    }

    /**
     * The first call builds the cache on the DAO it is given; later calls return that cache.
     */
    public static synchronized ChangeListCache getInstance(IChangeListDao changeListDao) {
        if (instance == null) {
            instance = new ChangeListCache(changeListDao);
        }
        return instance;
    }

    /**
     * The entries for the key's component (or for every component) after its last version, up to
     * its current version, in version order.
     */
    public List<ChangeListEntry> getChangeList(ChangeListKey key) {
        return cache.getUnchecked(key);
    }

    public static class ChangeListKey {

        private final String component;
        private final long lastVersion;
        private final long currentVersion;

        public ChangeListKey(String component, long lastVersion, long currentVersion) {
            this.component = component;
            this.lastVersion = lastVersion;
            this.currentVersion = currentVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ChangeListKey that = (ChangeListKey) o;
            return lastVersion == that.lastVersion && currentVersion == that.currentVersion
                    && Objects.equals(component, that.component);
        }

        @Override
        public int hashCode() {
            return Objects.hash(component, lastVersion, currentVersion);
        }
    }
}
