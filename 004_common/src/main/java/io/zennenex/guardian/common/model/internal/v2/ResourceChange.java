/*
 * Records a resource change for the cache. Either the resource became invalid under a CacheStatus
 * given by the caller, or it was renamed, in which case newResourceVo holds the target and status
 * is RENAME. type() always answers ChangeType.RESOURCE.
 */
package io.zennenex.guardian.common.model.internal.v2;

import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * A resource that became invalid (alone or with its subtree), or that was renamed to
 * newResourceVo.
 */
public class ResourceChange extends Change {

    private ResourceVo resourceVo;
    /**
     * Stays null unless the rename constructor or setNewResourceVo fills it. The status
     * constructor never sets it.
     */
    private ResourceVo newResourceVo;
    private CacheStatus status;

    public ResourceChange() {
    }

    /**
     * For changes that are not renames, newResourceVo stays null. Since both two-argument
     * constructors take a ResourceVo first, new ResourceChange(vo, null) does not compile without
     * a cast that picks one of them.
     */
    public ResourceChange(ResourceVo resourceVo, CacheStatus status) {
        this.resourceVo = resourceVo;
        this.status = status;
    }

    /**
     * A rename of resourceVo to newResourceVo.
     */
    public ResourceChange(ResourceVo resourceVo, ResourceVo newResourceVo) {
        this.resourceVo = resourceVo;
        this.newResourceVo = newResourceVo;
        // Fixing the status here ties RENAME to the presence of newResourceVo for objects built
        // this way. The setters can still change either field on its own.
        this.status = CacheStatus.RENAME;
    }

    @Override
    public ChangeType type() {
        return ChangeType.RESOURCE;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public ResourceVo getNewResourceVo() {
        return newResourceVo;
    }

    public void setNewResourceVo(ResourceVo newResourceVo) {
        this.newResourceVo = newResourceVo;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public void setStatus(CacheStatus status) {
        this.status = status;
    }
}
