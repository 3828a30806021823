/*
 * Describes an admin role by name, with an optional description and the list of users assigned to
 * it.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AdminRoleVo", description = "Guardian admin role view object, version 2")
public class AdminRoleVo {

    @ApiModelProperty(required = true, value = "admin role name")
    private String adminRoleName;

    @ApiModelProperty(value = "description")
    private String adminRoleDescription;

    @ApiModelProperty(value = "users assigned the admin role")
    private List<String> users;

    public AdminRoleVo() {
    }

    /**
     * Sets only the name. The description and users stay null, so readers must allow for a null
     * users list as well as an empty one.
     */
    public AdminRoleVo(String adminRoleName) {
        this.adminRoleName = adminRoleName;
    }

    public String getAdminRoleName() {
        return adminRoleName;
    }

    public void setAdminRoleName(String adminRoleName) {
        this.adminRoleName = adminRoleName;
    }

    public String getAdminRoleDescription() {
        return adminRoleDescription;
    }

    public void setAdminRoleDescription(String adminRoleDescription) {
        this.adminRoleDescription = adminRoleDescription;
    }

    public List<String> getUsers() {
        return users;
    }

    /**
     * Keeps the caller's list by reference, so later edits to that list show up in this object.
     */
    public void setUsers(List<String> users) {
        this.users = users;
    }
}
