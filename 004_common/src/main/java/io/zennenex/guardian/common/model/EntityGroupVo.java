/*
 * Value object linking a principal, either a user or a group, to the group it belongs to. The full
 * constructor refuses the role type, and the two static factories fix the type to user or group so
 * callers only supply the names.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "EntityGroupVo",
          description = "Specify the relation between principal and group")
public class EntityGroupVo {

  @ApiModelProperty(required = true, value = "principal name")
  private String name;

  @ApiModelProperty(required = true, value = "principal type, can be only "
      + "USER and GROUP")
  private PrincipalType principalType;

  @ApiModelProperty(required = true, value = "group name")
  private String groupName;

  /**
   * Leaves all fields null; they must then be filled through the setters.
   */
  public EntityGroupVo() {
  }

  /**
   * Throws IllegalArgumentException for ROLE; a null principalType passes the check and is stored.
   */
  public EntityGroupVo(String name, PrincipalType principalType, String groupName) {
    this.name = name;
    if (principalType == PrincipalType.ROLE) {
      throw new IllegalArgumentException(
          "PrincipalType argument should not be ROLE for " + "EntityGroupVo");
    }
    this.principalType = principalType;
    this.groupName = groupName;
  }

  public static EntityGroupVo UserGroup(String userName, String groupName) {
    return new EntityGroupVo(userName, PrincipalType.USER, groupName);
  }

  /**
   * The child group is stored as name and the parent as groupName, so the child is the member of
   * the parent.
   */
  public static EntityGroupVo GroupGroup(String childGroupName, String parentGroupName) {
    return new EntityGroupVo(childGroupName, PrincipalType.GROUP, parentGroupName);
  }

  public String getGroupName() {
    return groupName;
  }

  public String getName() {
    return name;
  }

  public PrincipalType getPrincipalType() {
    return principalType;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPrincipalType(PrincipalType principalType) {
    this.principalType = principalType;
  }

  @Override
  public String toString() {
    return "EntityGroupVo{"
        + "name='"
        + name
        + '\''
        + ", principalType="
        + principalType
        + ", groupName='"
        + groupName
        + '\''
        + '}';
  }
}
