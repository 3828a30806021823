/*
 * Names one admin action as a string. It defines no equals or hashCode, so two instances with the
 * same action are unequal unless they are the same object.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AdminPermVo", description = "Guardian admin permission view object")
public class AdminPermVo {

    @ApiModelProperty(required = true, value = "admin action, e.g. addUser")
    private String action;

    public AdminPermVo() {
    }

    public AdminPermVo(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
