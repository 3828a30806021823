/*
 * Describes a user account: the name and password, contact and descriptive fields, lock and system
 * flags, Unix uid and gid numbers, a Kerberos principal, and the names of the user's groups, roles
 * and admin roles. The three constructors set nothing, the name only, or the name and password;
 * everything else goes through setters. The password is a plain String returned by its getter as
 * stored. There is no toString override, so any code that prints the password must mask it itself,
 * for example with StringUtils.hidden.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "UserVo", description = "Guardian user view object, version 2")
public class UserVo {

    @ApiModelProperty(required = true, value = "user name")
    private String username;

    /**
     * Optional in the API model. It stays null unless the two-argument constructor or
     * setUserPassword sets it.
     */
    @ApiModelProperty(value = "user password")
    private String userPassword;

    @ApiModelProperty(value = "full name")
    private String fullName;

    @ApiModelProperty(value = "email")
    private String userEmail;

    @ApiModelProperty(value = "department")
    private String userDept;

    @ApiModelProperty(value = "description")
    private String userDescription;

    /**
     * A primitive boolean, so an unset value reads as false, meaning not locked, rather than null.
     * This differs from uidNumber and gidNumber below, which stay null when not given.
     */
    @ApiModelProperty(value = "whether the user is locked")
    private boolean userLocked;

    @ApiModelProperty(value = "uid number")
    private Long uidNumber;

    @ApiModelProperty(value = "gid number")
    private Long gidNumber;

    @ApiModelProperty(value = "Kerberos principal of the user")
    private String krb5Principal;

    /**
     * A primitive like userLocked, so it defaults to false.
     */
    @ApiModelProperty(value = "whether this is a system user")
    private boolean system;

    /**
     * Holds names only, not group objects. This list and the two lists after it are stored and
     * returned as given, and are null if never set.
     */
    @ApiModelProperty(value = "groups of the user")
    private List<String> groups;

    @ApiModelProperty(value = "roles of the user")
    private List<String> roles;

    @ApiModelProperty(value = "admin roles of the user")
    private List<String> adminRoles;

    public UserVo() {
    }

    public UserVo(String username) {
        this.username = username;
    }

    /**
     * Sets only the name and password; every other field keeps its default of null, false or 0.
     */
    public UserVo(String username, String userPassword) {
        this.username = username;
        this.userPassword = userPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserDept() {
        return userDept;
    }

    public void setUserDept(String userDept) {
        this.userDept = userDept;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public boolean isUserLocked() {
        return userLocked;
    }

    public void setUserLocked(boolean userLocked) {
        this.userLocked = userLocked;
    }

    public Long getUidNumber() {
        return uidNumber;
    }

    public void setUidNumber(Long uidNumber) {
        this.uidNumber = uidNumber;
    }

    public Long getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(Long gidNumber) {
        this.gidNumber = gidNumber;
    }

    public String getKrb5Principal() {
        return krb5Principal;
    }

    public void setKrb5Principal(String krb5Principal) {
        this.krb5Principal = krb5Principal;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getAdminRoles() {
        return adminRoles;
    }

    public void setAdminRoles(List<String> adminRoles) {
        this.adminRoles = adminRoles;
    }
}
