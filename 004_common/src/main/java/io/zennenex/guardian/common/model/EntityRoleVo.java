/*
 * Value object linking a principal to a role, with a heritable flag. Static factories fix the
 * principal type: users and roles always get heritable true, while groups take the flag from the
 * caller. The class overrides neither equals nor hashCode, so two instances with the same fields
 * count as different set members.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EntityRoleVo",
          description = "Specify the relation between principal and role")
public class EntityRoleVo {

  @ApiModelProperty(required = true, value = "principal name")
  private String name;

  @ApiModelProperty(required = true, value = "principal type")
  private PrincipalType principalType;

  @ApiModelProperty(required = true, value = "role name")
  private String roleName;

  @ApiModelProperty(required = false,
                    value = "whether this role is heritable, only work for " + "group principal")
  private boolean heritable;

  /**
   * Leaves heritable false, the boolean default, and the other fields null.
   */
  public EntityRoleVo() {
  }

  public EntityRoleVo(String name, PrincipalType principalType, String roleName,
      boolean heritable) {
    this.name = name;
    this.principalType = principalType;
    this.roleName = roleName;
    this.heritable = heritable;
  }

  /**
   * heritable is set to true for users even though the flag is described as applying only to group
   * principals.
   */
  public static EntityRoleVo UserRole(String userName, String roleName) {
    return new EntityRoleVo(userName, PrincipalType.USER, roleName, true);
  }

  public static EntityRoleVo GroupRole(String groupName, String roleName, boolean heritable) {
    return new EntityRoleVo(groupName, PrincipalType.GROUP, roleName, heritable);
  }

  /**
   * The child role is stored as name and the parent as roleName, with ROLE as the principal type.
   */
  public static EntityRoleVo RoleRole(String childRoleName, String parentRoleName) {
    return new EntityRoleVo(childRoleName, PrincipalType.ROLE, parentRoleName, true);
  }

  public String getName() {
    return name;
  }

  public PrincipalType getPrincipalType() {
    return principalType;
  }

  public String getRoleName() {
    return roleName;
  }

  public boolean isHeritable() {
    return heritable;
  }

  public void setHeritable(boolean heritable) {
    this.heritable = heritable;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPrincipalType(PrincipalType principalType) {
    this.principalType = principalType;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  @Override
  public String toString() {
    return "EntityRoleVo{"
        + "name='"
        + name
        + '\''
        + ", principalType="
        + principalType
        + ", roleName='"
        + roleName
        + '\''
        + ", heritable="
        + heritable
        + '}';
  }
}
