/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;

/**
 * The privileges an operation needs on each object it reads (INPUT) or writes (OUTPUT).
 */
public class Operation2Privilege {

  public enum IOType {
    INPUT, OUTPUT
  }

  public static RequiredPrivileges getRequiredPrivs(HiveOperationType hiveOpType, HivePrivilegeObject hObj,
                                                    IOType ioType) {
    RequiredPrivileges reqPrivs = new RequiredPrivileges();
    switch (hiveOpType) {
      case QUERY:
        // read what is read, insert into what is written
        reqPrivs.addPrivilege(ioType == IOType.INPUT ? SQLPrivTypeGrant.SELECT_NOGRANT : SQLPrivTypeGrant.INSERT_NOGRANT);
        break;
      case CREATETABLE:
        if (hObj.getType() == HivePrivilegeObjectType.DATABASE) {
          reqPrivs.addPrivilege(SQLPrivTypeGrant.CREATE_NOGRANT);
        }
        // the new table itself needs nothing
        break;
      default:
        // GRANT_PRIVILEGE: the access controller checks the grantor
        break;
    }
    return reqPrivs;
  }
}
