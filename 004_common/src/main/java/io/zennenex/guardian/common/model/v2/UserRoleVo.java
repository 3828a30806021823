/*
 * Pairs a user name with a role name, both required in the API model. The two-argument constructor
 * sets both, and the empty one leaves them null for the setters.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "UserRoleVo", description = "A role assigned to a user")
public class UserRoleVo {

    @ApiModelProperty(required = true, value = "user name")
    private String username;

    @ApiModelProperty(required = true, value = "role name")
    private String roleName;

    public UserRoleVo() {
    }

    public UserRoleVo(String username, String roleName) {
        this.username = username;
        this.roleName = roleName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public String toString() {
        // Quotes both names so that an empty or padded name is visible in logs. A null name prints
        // as null inside the quotes.
        return "UserRoleVo{" +
                "username='" + username + '\'' +
                ", roleName='" + roleName + '\'' +
                '}';
    }
}
