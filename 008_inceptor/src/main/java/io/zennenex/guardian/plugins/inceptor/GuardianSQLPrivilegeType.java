package io.zennenex.guardian.plugins.inceptor;

import java.util.EnumSet;
import java.util.Set;

import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.util.ErrorMsgUtil;

/**
 * Inceptor SQL privileges supported by Guardian service.
 *
 */
public enum GuardianSQLPrivilegeType {
  /**
   * Constant names must equal the upper-cased privilege strings, because getRequirePrivilege
   * resolves them through valueOf.
   */
  SELECT, // Allow running a SELECT
  INSERT,
  UPDATE,
  DELETE,
  CREATE,
  CREATE_APP,  // Allow creating custom APP
  START,
  STOP,
  LIST;

  // ALL is global privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_GLOBAL = EnumSet.of(CREATE, CREATE_APP, SELECT, UPDATE, DELETE, INSERT);
  // ALL is database privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_ON_DATABASE = EnumSet.of(CREATE, SELECT, UPDATE, DELETE, INSERT);
  // ALL is APP privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_ON_APP = EnumSet.of(SELECT, CREATE, START, STOP, LIST);
  // ALL is table privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_ON_TABLE = EnumSet.of(SELECT, INSERT, UPDATE, DELETE);
  // ALL is column privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_ON_COLUMN = EnumSet.of(SELECT, INSERT, UPDATE);
  // ALL is DBLINK privileges supported.
  public static final EnumSet<GuardianSQLPrivilegeType> ALL_ON_DBLINK = EnumSet.of(SELECT, INSERT);

  /**
   * @param priv privilege name, case-insensitive
   * @return corresponding GuardianSQLPrivilegeType
   * @throws HiveAuthzPluginException if priv is null or not a known privilege
   */
  public static GuardianSQLPrivilegeType getRequirePrivilege(String priv) throws HiveAuthzPluginException {
    // A null name gives ERROR_20401. An unknown name gives ERROR_20402 carrying the original
    // string.
    if (priv == null) {
      throw new HiveAuthzPluginException(ErrorMsg.ERROR_20401, new String[] {});
    }

    try {
      // Matching ignores case, so "select" resolves to SELECT.
      return GuardianSQLPrivilegeType.valueOf(priv.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new HiveAuthzPluginException(e, ErrorMsg.ERROR_20402, new String[] { ErrorMsgUtil.toString(priv) });
    }
  }
    
  /**
   * Get all kinds of privilege types according to privilege object type
   * @param privObjType privilege object type
   * @return the support privilege types for the specified privilege object type
   */
  public static Set<GuardianSQLPrivilegeType> getAllPrivileges(HivePrivilegeObject.HivePrivilegeObjectType privObjType)
      throws HiveAuthzPluginException {
    // Returns the shared static sets themselves, so callers see the same instance each time.
    // Object types without a case throw ERROR_20391, and a null type throws NullPointerException
    // from the switch.
    switch (privObjType) {
      case GLOBAL:
        return ALL_GLOBAL;
      case DATABASE:
        return ALL_ON_DATABASE;
      case APPLICATION:
        return ALL_ON_APP;
      case TABLE_OR_VIEW:
        return ALL_ON_TABLE;
      case COLUMN:
        return ALL_ON_COLUMN;
      case DBLINK:
        return ALL_ON_DBLINK;
      default:
        throw new HiveAuthzPluginException(ErrorMsg.ERROR_20391, new String[] { ErrorMsgUtil.toString(privObjType)});
    }
  }
}
