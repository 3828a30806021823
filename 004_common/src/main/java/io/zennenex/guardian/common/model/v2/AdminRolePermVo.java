/*
 * Links one admin role, by name, to one AdminPermVo, the pair stating which admin action the role
 * holds.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AdminRolePermVo", description = "An admin permission of an admin role")
public class AdminRolePermVo {

    @ApiModelProperty(required = true, value = "admin role name")
    private String adminRoleName;

    @ApiModelProperty(required = true, value = "admin permission")
    private AdminPermVo adminPermVo;

    public AdminRolePermVo() {
    }

    /**
     * Both values are stored as passed. Neither this class nor AdminPermVo overrides equals, so a
     * set or map will not treat two pairs with the same role and action as duplicates.
     */
    public AdminRolePermVo(String adminRoleName, AdminPermVo adminPermVo) {
        this.adminRoleName = adminRoleName;
        this.adminPermVo = adminPermVo;
    }

    public String getAdminRoleName() {
        return adminRoleName;
    }

    public void setAdminRoleName(String adminRoleName) {
        this.adminRoleName = adminRoleName;
    }

    public AdminPermVo getAdminPermVo() {
        return adminPermVo;
    }

    public void setAdminPermVo(AdminPermVo adminPermVo) {
        this.adminPermVo = adminPermVo;
    }
}
