/*
 * Carries the body of an access check, filled through its setters: one user name and the list of
 * permissions to test for that user. Neither field is validated here, so either may arrive null.
 */
package io.zennenex.guardian.server.boot.entity.request;

import io.zennenex.guardian.common.model.PermissionVo;

import java.util.List;

/**
 * Request body of an access check: the user and the permissions to check for that user.
 */
public class CheckUserPermRequestEntity {

    private String username;
    private List<PermissionVo> permissions;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<PermissionVo> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<PermissionVo> permissions) {
        this.permissions = permissions;
    }

    /**
     * Prints both fields for logging; a null list prints as null.
     */
    @Override
    public String toString() {
        return "CheckUserPermRequestEntity{" +
                "username='" + username + '\'' +
                ", permissions=" + permissions +
                '}';
    }
}
