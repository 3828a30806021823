/*
 * Value object pairing a principal name and type with one permission. Any principal type is
 * accepted, and three static factories fix the type to user, group or role. Equality and hashing
 * use all three fields, so two instances with equal name, type and permission behave as the same
 * set member or map key when PermissionVo defines equals and hashCode consistently.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.Objects;

@ApiModel(value = "EntityPermissionVo",
          description = "Specify the relation between principal and permission")
public class EntityPermissionVo {

  @ApiModelProperty(required = true, value = "principal name")
  private String name;

  @ApiModelProperty(required = true, value = "principal type")
  private PrincipalType principalType;

  @ApiModelProperty(required = true, value = "permission")
  private PermissionVo permissionVo;

  /**
   * Leaves every field null; the class offers no setters to fill them.
   */
  public EntityPermissionVo() {
  }

  public EntityPermissionVo(String name, PrincipalType principalType,
      PermissionVo permissionVo) {
    this.name = name;
    this.principalType = principalType;
    this.permissionVo = permissionVo;
  }

  public static EntityPermissionVo UserPerm(String username, PermissionVo permissionVo) {
    return new EntityPermissionVo(username, PrincipalType.USER, permissionVo);
  }

  public static EntityPermissionVo GroupPerm(String groupName, PermissionVo permissionVo) {
    return new EntityPermissionVo(groupName, PrincipalType.GROUP, permissionVo);
  }

  public static EntityPermissionVo RolePerm(String roleName, PermissionVo permissionVo) {
    return new EntityPermissionVo(roleName, PrincipalType.ROLE, permissionVo);
  }

  public String getName() {
    return name;
  }


  public PermissionVo getPermissionVo() {
    return permissionVo;
  }

  public PrincipalType getPrincipalType() {
    return principalType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    EntityPermissionVo that = (EntityPermissionVo) obj;
    // Null-safe comparison: two null names match, while a null and a non-null name do not.
    if (name != null ? !name.equals(that.name) : that.name != null) {
      return false;
    }
    // Enum constants are compared by identity, which is enough since each constant has a single
    // instance.
    if (principalType != null ? (principalType != that.principalType)
        : that.principalType != null) {
      return false;
    }
    return permissionVo != null ? permissionVo.equals(that.permissionVo)
        : that.permissionVo == null;
  }

  @Override
  public int hashCode() {
    // Objects.hash over the same three fields that equals checks, so equal instances hash alike.
    return Objects.hash(name, principalType, permissionVo);
  }

  @Override
  public String toString() {
    return "EntityPermissionVo{"
        + "name='"
        + name
        + '\''
        + ", principalType="
        + principalType
        + ", permissionVo="
        + permissionVo
        + '}';
  }
}
