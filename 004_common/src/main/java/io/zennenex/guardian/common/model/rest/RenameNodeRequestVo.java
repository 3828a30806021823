/*
 * Pairs the old and new ResourceVo of a rename request. It is built whole by the two-argument
 * constructor or filled through the setters. The pair matches the order of ResourceChange's rename
 * constructor: the old resource first, the new one second.
 */
package io.zennenex.guardian.common.model.rest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.v2.ResourceVo;

@ApiModel(value = "RenameNodeRequestVo", description = "Rename of the last node of a resource")
public class RenameNodeRequestVo {

    @ApiModelProperty(required = true, value = "resource before the rename")
    private ResourceVo oldResourceVo;

    @ApiModelProperty(required = true, value = "resource after the rename")
    private ResourceVo newResourceVo;

    public RenameNodeRequestVo() {
    }

    /**
     * Both parameters are ResourceVo, so swapping the arguments compiles and reverses the rename
     * without any error.
     */
    public RenameNodeRequestVo(ResourceVo oldResourceVo, ResourceVo newResourceVo) {
        this.oldResourceVo = oldResourceVo;
        this.newResourceVo = newResourceVo;
    }

    public ResourceVo getOldResourceVo() {
        return oldResourceVo;
    }

    public void setOldResourceVo(ResourceVo oldResourceVo) {
        this.oldResourceVo = oldResourceVo;
    }

    public ResourceVo getNewResourceVo() {
        return newResourceVo;
    }

    public void setNewResourceVo(ResourceVo newResourceVo) {
        this.newResourceVo = newResourceVo;
    }
}
