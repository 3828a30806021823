package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.common.model.internal.ChangeListVo;

import java.util.List;

/**
 * This is the source of the change lists that PeriodCacheUpdater polls. The start time and version
 * it returns are passed back on the next call.
 */
public interface CacheClient {

    /**
     * Get all changes from guardian server authorization change list since lastTime.
     *
     * @param component the component of GuardianClient
     * @param lastTime start time of the last fetched change list, 0 on the first fetch
     * @param lastVersion version of the last fetched change list
     */
    ChangeListVo getChanges(String component, long lastTime, long lastVersion);

    void invalidate(String user, List<String> dataSource);

    void invalidateAll();

}
