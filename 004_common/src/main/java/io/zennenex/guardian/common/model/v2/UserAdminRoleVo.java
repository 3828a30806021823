/*
 * Pairs a user name with the name of an admin role assigned to that user; the API model marks both
 * as required. The two-argument constructor sets both names, while the empty one leaves them null
 * for the setters to fill. There is no toString override, so logging this object shows only its
 * class name and hash.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "UserAdminRoleVo", description = "An admin role assigned to a user")
public class UserAdminRoleVo {

    @ApiModelProperty(required = true, value = "user name")
    private String username;

    @ApiModelProperty(required = true, value = "admin role name")
    private String adminRoleName;

    public UserAdminRoleVo() {
    }

    public UserAdminRoleVo(String username, String adminRoleName) {
        this.username = username;
        this.adminRoleName = adminRoleName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAdminRoleName() {
        return adminRoleName;
    }

    public void setAdminRoleName(String adminRoleName) {
        this.adminRoleName = adminRoleName;
    }
}
