/*
 * Describes a group for the API: name, description, gid number, member users, assigned roles,
 * owners, labels, parent and child groups, and create and modify times. The fields a caller writes
 * are lists, while parents and children are sets marked read-only, as are both timestamps.
 * Accessors store and return collections as given, with no copy, null check or validation.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

@ApiModel(value = "GroupVo", description = "Guardian group view object")
public class GroupVo {

    @ApiModelProperty(required = true, value = "group name")
    private String groupName;

    @ApiModelProperty(value = "description")
    private String groupDescription;

    /**
     * Held as a String, so no numeric check or range limit is applied here.
     */
    @ApiModelProperty(value = "gid number")
    private String gidNumber;

    @ApiModelProperty(value = "user members")
    private List<String> users;

    @ApiModelProperty(value = "roles assigned to the group")
    private List<String> roles;

    @ApiModelProperty(value = "owners of the group")
    private List<String> owners;

    @ApiModelProperty(value = "labels of the group")
    private List<String> labels;

    /**
     * A Set, so each parent name appears at most once. It is read-only in the model, like
     * children.
     */
    @ApiModelProperty(readOnly = true, value = "parent groups")
    private Set<String> parents;

    @ApiModelProperty(readOnly = true, value = "child groups")
    private Set<String> children;

    @ApiModelProperty(readOnly = true, value = "create time")
    private Timestamp createTime;

    @ApiModelProperty(readOnly = true, value = "modify time")
    private Timestamp modifyTime;

    public GroupVo() {
    }

    /**
     * Only the name is set; every collection stays null rather than empty.
     */
    public GroupVo(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public String getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(String gidNumber) {
        this.gidNumber = gidNumber;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<String> getUsers() {
        return users;
    }

    /**
     * Keeps a reference to the caller's list, not a copy; later edits to that list show up here.
     */
    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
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
