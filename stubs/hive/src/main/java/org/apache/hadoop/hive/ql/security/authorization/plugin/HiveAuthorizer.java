/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */

package org.apache.hadoop.hive.ql.security.authorization.plugin;

import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivTypeGrant;

/**
 * What the engine calls for every authorization question of a session: the access controller's
 * part and the validator's part together.
 */
public interface HiveAuthorizer {

  enum VERSION {
    V1
  }

  void grantPrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                       HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void revokePrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                        HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void createRole(String roleName, HivePrincipal adminGrantor)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void dropRole(String roleName) throws HiveAuthzPluginException, HiveAccessControlException;

  void grantRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption,
                 HivePrincipal grantorPrinc) throws HiveAuthzPluginException, HiveAccessControlException;

  void revokeRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption,
                  HivePrincipal grantorPrinc) throws HiveAuthzPluginException, HiveAccessControlException;

  void grantQuota(List<HivePrincipal> hivePrincipals, String quota, String database, HivePrincipal grantorPrincipal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void revokeQuota(List<HivePrincipal> hivePrincipals, String quota, String database, HivePrincipal grantorPrincipal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> showQuota(HivePrincipal principal, String database)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void grantFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void revokeFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> showFacl(HivePrincipal principal, String table)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void grantRowPermission(String tableName, String rowPermission, HivePrincipal grantorPrincipal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void revokeRowPermission(String tableName) throws HiveAuthzPluginException, HiveAccessControlException;

  List<HivePermissionInfo> showPermission(String tableName)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void grantColumnPermission(String tableName, String columnName, String columnPermission,
                             HivePrincipal grantorPrincipal) throws HiveAuthzPluginException, HiveAccessControlException;

  void revokeColumnPermission(String tableName, String columnName)
      throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> getAllRoles() throws HiveAuthzPluginException, HiveAccessControlException;

  List<HivePrivilegeInfo> showPrivileges(HivePrincipal principal, HivePrivilegeObject privObj)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void setCurrentRole(String roleName) throws HiveAccessControlException, HiveAuthzPluginException;

  List<String> getCurrentRoleNames() throws HiveAuthzPluginException;

  List<HiveRoleGrant> getPrincipalGrantInfoForRole(String roleName)
      throws HiveAuthzPluginException, HiveAccessControlException;

  List<HiveRoleGrant> getRoleGrantInfoForPrincipal(HivePrincipal principal)
      throws HiveAuthzPluginException, HiveAccessControlException;

  void applyAuthorizationConfigPolicy(HiveConf hiveConf) throws HiveAuthzPluginException;

  List<String> filterDatabaseByPrivileges(List<String> dbs) throws HiveAuthzPluginException;

  List<String> filterTablesByPrivileges(String dbName, List<String> tables) throws HiveAuthzPluginException;

  List<PLFuncNameInfoEqualityWrapper> filterFunctionsByPrivileges(String dbName,
      List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException;

  List<PLFuncNameInfoEqualityWrapper> filterFunctionsForDesc(String dbName,
      List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException;

  void createUser(String userName, String password) throws HiveAuthzPluginException, HiveAccessControlException;

  void dropUser(String userName) throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> getAllGroups() throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> getCurrentGroupNames() throws HiveAuthzPluginException, HiveAccessControlException;

  void alterUser(String userName, String newName) throws HiveAuthzPluginException, HiveAccessControlException;

  void checkPrivileges(HiveOperationType hiveOpType, List<HivePrivilegeObject> inputsHObjs,
                       List<HivePrivilegeObject> outputHObjs, HiveAuthzContext context)
      throws HiveAuthzPluginException, HiveAccessControlException;

  List<String> checkColPrivileges(SQLPrivTypeGrant privType, HiveOperationType hiveOpType,
                                  HivePrivilegeObject hObj, HiveAuthzContext context)
      throws HiveAuthzPluginException, HiveAccessControlException;
}
