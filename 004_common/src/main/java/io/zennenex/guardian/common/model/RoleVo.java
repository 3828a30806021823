/*
 * Describes a role for the API: name and description, the users and groups it is assigned to,
 * labels, parent and child roles, and create and modify times. It has the same shape as GroupVo:
 * writable assignments as lists, the read-only hierarchy as sets, and no copying or validation in
 * any accessor.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

@ApiModel(value = "RoleVo", description = "Guardian role view object")
public class RoleVo {

    @ApiModelProperty(required = true, value = "role name")
    private String roleName;

    @ApiModelProperty(value = "description")
    private String roleDescription;

    /**
     * A List, so it can hold duplicates and keeps order; nothing here removes either.
     */
    @ApiModelProperty(value = "users assigned the role")
    private List<String> users;

    @ApiModelProperty(value = "groups assigned the role")
    private List<String> groups;

    @ApiModelProperty(value = "labels of the role")
    private List<String> labels;

    /**
     * Read-only in the model; a Set holds each parent role name once.
     */
    @ApiModelProperty(readOnly = true, value = "parent roles")
    private Set<String> parents;

    @ApiModelProperty(readOnly = true, value = "child roles")
    private Set<String> children;

    @ApiModelProperty(readOnly = true, value = "create time")
    private Timestamp createTime;

    @ApiModelProperty(readOnly = true, value = "modify time")
    private Timestamp modifyTime;

    public RoleVo() {
    }

    /**
     * Only roleName is set; every collection and timestamp stays null.
     */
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

    /**
     * Returns the internal list, so edits through it reach this object.
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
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

    public Set<String> getParents() {
        return parents;
    }

    public void setParents(Set<String> parents) {
        this.parents = parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public void setChildren(Set<String> children) {
        this.children = children;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Timestamp modifyTime) {
        this.modifyTime = modifyTime;
    }
}
