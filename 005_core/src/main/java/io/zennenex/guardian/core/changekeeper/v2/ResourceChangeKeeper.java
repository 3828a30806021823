/*
 * Forwards resource-cache signals to the change manager. These are invalidating a whole service,
 * invalidating one resource with or without its subtree, and renaming a resource. Each method
 * checks a flag copied from the manager at construction, and with no setter that flag is fixed for
 * the instance. When it is false, nothing is sent and only an info log is written.
 */
package io.zennenex.guardian.core.changekeeper.v2;

import io.zennenex.guardian.common.model.rest.RenameNodeRequestVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.core.manager.v2.ChangeManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("resourceChangeKeeperV2")
public class ResourceChangeKeeper {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceChangeKeeper.class);
    private ChangeManager changeManager;
    private boolean cacheEnabled;

    public ResourceChangeKeeper(ChangeManager changeManagerV2) {
        this.changeManager = changeManagerV2;
        this.cacheEnabled = changeManager.isCacheEnabled();
    }

    /**
     * Invalidates everything cached for the named service rather than a single resource.
     */
    public void addInvalidateSign(String serviceName) {
        if (!cacheEnabled) {
            LOG.info("Resource Cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        changeManager.addInvalidateSign(serviceName);
        LOG.info("Invalidate resource cache for service [{}]", serviceName);
    }

    public void addInvalidateSign(ResourceVo resourceVo, boolean subtree) {
        if (!cacheEnabled) {
            LOG.info("Resource Cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // The subtree flag is passed through unchanged: true also covers the resource's
        // descendants.
        changeManager.addInvalidateSign(resourceVo, subtree);
        LOG.info("Invalidate resource cache for resource [{}] with subtree: [{}]", resourceVo, subtree);
    }

    public void addRenameNodeSign(RenameNodeRequestVo renameNodeVo) {
        if (!cacheEnabled) {
            LOG.info("Resource Cache of Guardian Service is not enabled. Skip cache update");
            return;
        }
        // The rename request is queued first and its old and new resources are read afterwards for
        // the log line, so a null request fails at the manager call.
        changeManager.addRenameNodeSign(renameNodeVo);
        LOG.info("Rename resource [{}] to [{}]", renameNodeVo.getOldResourceVo(), renameNodeVo.getNewResourceVo());
    }
}
