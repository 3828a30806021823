/*
 * Describes a user for the API: password, contact and organisational details, uid and gid numbers,
 * lock state, memberships in groups, roles and labels, and create and modify times. Values pass
 * through plain accessors with no validation or copying. toString prints only the name, full name,
 * department, groups and roles, so the password, email and phone numbers stay out of its output.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

@ApiModel(value = "UserVo", description = "Guardian user view object")
public class UserVo {

    @ApiModelProperty(required = true, value = "user name")
    private String userName;

    /**
     * Held as a String and returned unchanged by its getter. toString leaves it out.
     */
    @ApiModelProperty(value = "user password")
    private String userPassword;

    @ApiModelProperty(value = "full name")
    private String fullName;

    @ApiModelProperty(value = "email")
    private String userEmail;

    @ApiModelProperty(value = "department, the organization unit of the user")
    private String userDept;

    @ApiModelProperty(value = "description")
    private String userDescription;

    @ApiModelProperty(value = "phone")
    private String phone;

    @ApiModelProperty(value = "mobile")
    private String mobile;

    /**
     * Like uidNumber, held as a String, so no numeric format or range is checked here.
     */
    @ApiModelProperty(value = "gid number")
    private String gidNumber;

    @ApiModelProperty(value = "uid number")
    private String uidNumber;

    /**
     * A primitive, so a user whose lock state was never set reads as not locked.
     */
    @ApiModelProperty(value = "whether the user is locked")
    private boolean userLocked;

    /**
     * A String, unlike the Timestamp fields, so its format is whatever the setter was given. It is
     * read-only in the model.
     */
    @ApiModelProperty(readOnly = true, value = "when the user was locked")
    private String lockedTime;

    @ApiModelProperty(value = "groups of the user")
    private List<String> groups;

    @ApiModelProperty(value = "roles of the user")
    private List<String> roles;

    @ApiModelProperty(value = "labels of the user")
    private List<String> labels;

    @ApiModelProperty(readOnly = true, value = "create time")
    private Timestamp createTime;

    @ApiModelProperty(readOnly = true, value = "modify time")
    private Timestamp modifyTime;

    public UserVo() {
    }

    /**
     * Only userName is set; all other fields keep their defaults, null except userLocked, which is
     * false.
     */
    public UserVo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(String gidNumber) {
        this.gidNumber = gidNumber;
    }

    public String getUidNumber() {
        return uidNumber;
    }

    public void setUidNumber(String uidNumber) {
        this.uidNumber = uidNumber;
    }

    public boolean isUserLocked() {
        return userLocked;
    }

    public void setUserLocked(boolean userLocked) {
        this.userLocked = userLocked;
    }

    public String getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(String lockedTime) {
        this.lockedTime = lockedTime;
    }

    /**
     * Returns the stored list, not a copy, and may return null.
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's list by reference.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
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

    @Override
    public String toString() {
        // Lists print through List.toString, so a null list shows as null. The output deliberately
        // stays to the five fields shown.
        return "UserVo{" +
                "userName='" + userName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", userDept='" + userDept + '\'' +
                ", groups=" + groups +
                ", roles=" + roles +
                '}';
    }
}
