/*
 * Carries a Guardian admin role as an API model: its name, description, member users and two sets
 * of managed scopes. The members and both sets are marked read-only for the API. They are stored
 * and returned as the same references, so the caller and this object share those collections.
 * toString prints only the name and description.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Set;

@ApiModel(value = "AdminRoleVo", description = "Guardian admin role view object")
public class AdminRoleVo {

    @ApiModelProperty(required = true, value = "role name")
    private String roleName;
    @ApiModelProperty(required = false, value = "description")
    private String roleDescription;
    /**
     * Null until setUsers is called; neither constructor fills it.
     */
    @ApiModelProperty(readOnly = true, value = "user members")
    private List<String> users;
    /**
     * Read and written through setOsUSet and getOsUSet.
     */
    @ApiModelProperty(readOnly = true, value = "User organization unit under manage")
    private Set<String> OsUs;
    /**
     * Read and written through setOsPSet and getOsPSet.
     */
    @ApiModelProperty(readOnly = true, value = "permission component under manage")
    private Set<String> OsPs;

    public AdminRoleVo() {
    }

    /**
     * Goes through setRoleName, so any logic added there also applies at construction.
     */
    public AdminRoleVo(String roleName) {
        setRoleName(roleName);
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleDescription(String description) {
        this.roleDescription = description;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setOsUSet(Set<String> OsUs) {
        this.OsUs = OsUs;
    }

    public Set<String> getOsUSet() {
        return OsUs;
    }

    public void setOsPSet(Set<String> OsPs) {
        this.OsPs = OsPs;
    }

    public Set<String> getOsPSet() {
        return OsPs;
    }

    /**
     * Leaves out the users and both sets, so the output stays short however large they are.
     */
    @Override
    public String toString() {
        return "AdminRoleVo{"
                + "roleName='"
                + roleName
                + '\''
                + ", roleDescription='"
                + roleDescription
                + '\''
                + '}';
    }
}
