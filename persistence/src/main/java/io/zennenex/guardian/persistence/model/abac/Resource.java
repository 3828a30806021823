package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * A resource a policy check is on: its service and its nodes from the top down.
 */
public class Resource {

    private final ResourceVo resourceVo;

    public Resource(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public String getServiceName() {
        return resourceVo == null ? null : resourceVo.getServiceName();
    }
}
