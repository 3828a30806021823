/*
 * Records that the quota of one resource changed. It holds only that ResourceVo, and type() always
 * answers ChangeType.QUOTA.
 */
package io.zennenex.guardian.common.model.internal.v2;

import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * The quota of a resource changed.
 */
public class QuotaChange extends Change {

    private ResourceVo resourceVo;

    /**
     * Leaves resourceVo null, so a setter call must supply it before the change is read.
     */
    public QuotaChange() {
    }

    public QuotaChange(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    @Override
    public ChangeType type() {
        return ChangeType.QUOTA;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }
}
