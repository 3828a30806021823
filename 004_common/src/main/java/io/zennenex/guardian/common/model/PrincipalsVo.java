/*
 * Holds a principal search result as three separate name sets, one each for users, groups and
 * roles. The sets are stored as passed, so a set left unset or passed as null stays null.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "PrincipalsVo", description = "Users, groups and roles found by a search")
public class PrincipalsVo {

    @ApiModelProperty(value = "users")
    private Set<String> users;

    @ApiModelProperty(value = "groups")
    private Set<String> groups;

    @ApiModelProperty(value = "roles")
    private Set<String> roles;

    public PrincipalsVo() {
    }

    /**
     * Any argument may be null. No copy or check is made, and the caller's sets become this
     * object's state.
     */
    public PrincipalsVo(Set<String> users, Set<String> groups, Set<String> roles) {
        this.users = users;
        this.groups = groups;
        this.roles = roles;
    }

    public Set<String> getUsers() {
        return users;
    }

    public void setUsers(Set<String> users) {
        this.users = users;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups = groups;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }
}
