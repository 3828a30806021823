/*
 * Joins a ResourceVo and a PermActionVo into one permission and compares instances by both.
 * UserPermChange and PermGrantOptionVo carry it.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * An action on a resource. Equal when resource and action are equal.
 */
@ApiModel(value = "PermVo", description = "Guardian permission view object, version 2")
public class PermVo {

    @ApiModelProperty(required = true, value = "resource")
    private ResourceVo resourceVo;

    @ApiModelProperty(required = true, value = "action")
    private PermActionVo permActionVo;

    public PermVo() {
    }

    public PermVo(ResourceVo resourceVo, PermActionVo permActionVo) {
        this.resourceVo = resourceVo;
        this.permActionVo = permActionVo;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public PermActionVo getPermActionVo() {
        return permActionVo;
    }

    public void setPermActionVo(PermActionVo permActionVo) {
        this.permActionVo = permActionVo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            // getClass is used rather than instanceof, so a subclass never equals a plain PermVo.
            return false;
        }
        PermVo that = (PermVo) o;
        // Each field is compared with Objects.equals, so nulls match nulls and two PermVo objects
        // from the no-arg constructor are equal. The action side compares only the action strings.
        return Objects.equals(resourceVo, that.resourceVo) && Objects.equals(permActionVo, that.permActionVo);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal permissions land in the same
        // bucket of a HashSet or HashMap.
        return Objects.hash(resourceVo, permActionVo);
    }

    @Override
    public String toString() {
        return "PermVo{" +
                "resourceVo=" + resourceVo +
                ", permActionVo=" + permActionVo +
                '}';
    }
}
