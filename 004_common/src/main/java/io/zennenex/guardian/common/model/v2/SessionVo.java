/*
 * Carries the state of a login session: its user, whether that user is authenticated, the time
 * left before the password expires, and the user's admin permissions. getUserId takes the name
 * from the stored UserVo each time instead of keeping its own copy, so it follows later changes to
 * that object.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "SessionVo", description = "Guardian session view object, version 2")
public class SessionVo {

    @ApiModelProperty(required = true, value = "user of the session")
    private UserVo userVo;

    /**
     * A primitive, so a new session starts as not authenticated until setAuthenticated(true) is
     * called.
     */
    @ApiModelProperty(value = "whether the user is authenticated")
    private boolean authenticated;

    /**
     * Starts at 0, the value the API model gives for not known.
     */
    @ApiModelProperty(value = "seconds before the password expires, 0 when not known")
    private int beforeExpireSeconds;

    /**
     * Null means the permissions are still to be looked up, which is not the same as an empty
     * list. Keep the two apart when setting this field.
     */
    @ApiModelProperty(value = "admin permissions of the user, looked up when null")
    private List<String> adminPerms;

    public SessionVo() {
    }

    public SessionVo(UserVo userVo) {
        this.userVo = userVo;
    }

    /**
     * Name of the session's user, null without a user.
     */
    public String getUserId() {
        return userVo == null ? null : userVo.getUsername();
    }

    public UserVo getUserVo() {
        return userVo;
    }

    public void setUserVo(UserVo userVo) {
        this.userVo = userVo;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public int getBeforeExpireSeconds() {
        return beforeExpireSeconds;
    }

    public void setBeforeExpireSeconds(int beforeExpireSeconds) {
        this.beforeExpireSeconds = beforeExpireSeconds;
    }

    public List<String> getAdminPerms() {
        return adminPerms;
    }

    public void setAdminPerms(List<String> adminPerms) {
        this.adminPerms = adminPerms;
    }
}
