/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;

/**
 * The SQL privileges the engine knows.
 */
public enum SQLPrivilegeType {
  SELECT, INSERT, UPDATE, DELETE, CREATE;

  /**
   * The privilege of that name, ignoring case.
   */
  public static SQLPrivilegeType getRequirePrivilege(String priv) throws HiveAuthzPluginException {
    if (priv == null) {
      throw new HiveAuthzPluginException(ErrorMsg.ERROR_20401, new String[] {});
    }
    try {
      return valueOf(priv.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new HiveAuthzPluginException(e, ErrorMsg.ERROR_20402, new String[] {priv});
    }
  }
}
