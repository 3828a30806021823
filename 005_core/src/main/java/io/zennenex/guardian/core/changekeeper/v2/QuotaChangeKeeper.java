/*
 * Queues a quota invalidation for one resource with the change manager, filed under that
 * resource's service name. The enabled flag is copied from the manager in the constructor and has
 * no setter, so it stays fixed for this instance.
 */
package io.zennenex.guardian.core.changekeeper.v2;

import io.zennenex.guardian.common.model.internal.v2.QuotaChange;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.core.manager.v2.ChangeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
    Guardian core service keeper for resource quota changes.
    Used for invalidating quota cache.
 */
@Component("quotaChangeKeeperV2")
public class QuotaChangeKeeper {
    private static final Logger LOG = LoggerFactory.getLogger(QuotaChangeKeeper.class);

    private ChangeManager changeManager;

    private long cacheStartTime;
    private boolean cacheEnabled;

    public QuotaChangeKeeper(ChangeManager changeManagerV2) {
        this.changeManager = changeManagerV2;
        this.cacheEnabled = changeManager.isCacheEnabled();
        this.cacheStartTime = changeManager.getStartTime();
    }

    /**
     * Invalidate quota cache for the given resource
     *
     * @param resourceVo resource
     */
    public void invalidateQuota(ResourceVo resourceVo) {
        // When disabled, only an info log is written and nothing is queued.
        if (!cacheEnabled) {
            LOG.info("Quota Cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // resourceVo must be non-null, since its service name is read before anything is queued.
        String component = resourceVo.getServiceName();
        QuotaChange quotaChange = new QuotaChange(resourceVo);
        changeManager.addChange(component, quotaChange);
        LOG.info("Invalidate quota cache for resource [{}]", resourceVo);
    }
}
