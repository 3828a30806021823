package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.common.model.internal.CacheStatus;

import java.util.List;

/**
 * These are the caches that PeriodCacheUpdater registers and keeps in step with server changes
 * through reload.
 */
public interface GuardianCache {

    /**
     * reload cachedObject according to user and changedObj.
     *
     * @param user: If user == null, it means reload changedObj for all users,
     *              if changedObj == null, it means reload all the changes for this user
     */
    void reload(String user, Object changedObj, CacheStatus status);

    void invalidate(List<String> resource);

    void invalidateAll();

}
