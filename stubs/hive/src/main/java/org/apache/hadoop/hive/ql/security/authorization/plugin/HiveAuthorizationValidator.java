/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import java.util.List;

import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivTypeGrant;

/**
 * Decides whether the session user may run an operation.
 */
public interface HiveAuthorizationValidator {

  /**
   * Returns normally when allowed, throws HiveAccessControlException when refused.
   */
  void checkPrivileges(HiveOperationType hiveOpType, List<HivePrivilegeObject> inputHObjs,
                       List<HivePrivilegeObject> outputHObjs, HiveAuthzContext context)
      throws HiveAuthzPluginException, HiveAccessControlException;

  /**
   * The columns of a COLUMN object the user holds the privilege on.
   */
  List<String> checkColPrivileges(SQLPrivTypeGrant privType, HiveOperationType hiveOpType,
                                  HivePrivilegeObject hObj, HiveAuthzContext context)
      throws HiveAuthzPluginException, HiveAccessControlException;
}
