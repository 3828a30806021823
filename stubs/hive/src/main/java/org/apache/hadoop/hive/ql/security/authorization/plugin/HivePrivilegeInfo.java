/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * One row of SHOW GRANT: a privilege a principal holds on an object.
 */
public class HivePrivilegeInfo {
  private final HivePrincipal principal;
  private final HivePrivilege privilege;
  private final HivePrivilegeObject object;
  private final HivePrincipal grantorPrincipal;
  private final boolean grantOption;
  private final int grantTime;

  public HivePrivilegeInfo(HivePrincipal principal, HivePrivilege privilege, HivePrivilegeObject object,
                           HivePrincipal grantorPrincipal, boolean grantOption, int grantTime) {
    this.principal = principal;
    this.privilege = privilege;
    this.object = object;
    this.grantorPrincipal = grantorPrincipal;
    this.grantOption = grantOption;
    this.grantTime = grantTime;
  }
}
