/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * One row of SHOW ROLE GRANT / SHOW PRINCIPALS: a role granted to a principal.
 */
public class HiveRoleGrant {
  private String roleName;
  private String principalName;
  private String principalType;
  private boolean grantOption;
  private int grantTime;
  private String grantor;

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public void setPrincipalName(String principalName) {
    this.principalName = principalName;
  }

  public void setPrincipalType(String principalType) {
    this.principalType = principalType;
  }

  public void setGrantOption(boolean grantOption) {
    this.grantOption = grantOption;
  }

  public void setGrantTime(int grantTime) {
    this.grantTime = grantTime;
  }

  public void setGrantor(String grantor) {
    this.grantor = grantor;
  }
}
