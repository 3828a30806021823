/*
 * Describes a group: its name, description, gid number, member users, assigned roles and owners,
 * plus its parent and child groups. Every list holds names as strings. Parents and children are
 * marked read-only in the API model, so they appear in responses, but this class still offers
 * setters for them.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "GroupVo", description = "Guardian group view object, version 2")
public class GroupVo {

    @ApiModelProperty(required = true, value = "group name")
    private String groupName;

    @ApiModelProperty(value = "description")
    private String groupDescription;

    /**
     * A boxed Long, so null means no value was given, where a primitive would default to 0.
     */
    @ApiModelProperty(value = "gid number")
    private Long gidNumber;

    @ApiModelProperty(value = "user members")
    private List<String> users;

    @ApiModelProperty(value = "roles assigned to the group")
    private List<String> roles;

    @ApiModelProperty(value = "owners of the group")
    private List<String> owners;

    /**
     * The read-only mark is only documentation. setParents and setChildren exist, so this class
     * does not enforce it.
     */
    @ApiModelProperty(readOnly = true, value = "parent groups")
    private List<String> parents;

    @ApiModelProperty(readOnly = true, value = "child groups")
    private List<String> children;

    public GroupVo() {
    }

    /**
     * Sets only the name, and every list stays null until set.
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

    public Long getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(Long gidNumber) {
        this.gidNumber = gidNumber;
    }

    public List<String> getUsers() {
        return users;
    }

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

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public List<String> getChildren() {
        return children;
    }

    /**
     * Setters keep the caller's list without copying, so passing one list to two groups links
     * their contents.
     */
    public void setChildren(List<String> children) {
        this.children = children;
    }
}
