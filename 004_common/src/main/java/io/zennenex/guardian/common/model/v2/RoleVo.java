/*
 * Describes a role by name, with an optional description and the users, groups and labels tied to
 * it, each held as a list of plain strings. Only the name can be set through a constructor;
 * everything else comes through setters. The lists are stored and returned as given, not copied,
 * so a caller that changes one also changes this object. A list that was never set reads as null
 * rather than empty.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "RoleVo", description = "Guardian role view object, version 2")
public class RoleVo {

    @ApiModelProperty(required = true, value = "role name")
    private String roleName;

    @ApiModelProperty(value = "description")
    private String roleDescription;

    @ApiModelProperty(value = "users assigned the role")
    private List<String> users;

    @ApiModelProperty(value = "groups assigned the role")
    private List<String> groups;

    @ApiModelProperty(value = "labels of the role")
    private List<String> labels;

    public RoleVo() {
    }

    public RoleVo(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }
}
