/*
 * Pairs a group name with a role name to record one role assigned to one group.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GroupRoleVo", description = "A role assigned to a group")
public class GroupRoleVo {

    @ApiModelProperty(required = true, value = "group name")
    private String groupName;

    @ApiModelProperty(required = true, value = "role name")
    private String roleName;

    public GroupRoleVo() {
    }

    /**
     * Both names are stored as passed. No equals or hashCode is defined, so two pairs with the
     * same names are distinct in sets and maps.
     */
    public GroupRoleVo(String groupName, String roleName) {
        this.groupName = groupName;
        this.roleName = roleName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * Quotes both names, so a null field prints as the word null inside quotes, for example
     * GroupRoleVo{groupName='g', roleName='null'}.
     */
    @Override
    public String toString() {
        return "GroupRoleVo{" +
                "groupName='" + groupName + '\'' +
                ", roleName='" + roleName + '\'' +
                '}';
    }
}
