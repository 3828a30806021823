/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Helpers of the engine's SQL-standard authorization.
 */
public class SQLAuthorizationUtils {

  /**
   * Role names are lower-cased; a principal of unknown type is refused. Null stays null.
   */
  public static HivePrincipal getValidatedPrincipal(HivePrincipal principal) throws HiveAuthzPluginException {
    if (principal == null) {
      return null;
    }
    if (principal.getType() == null || principal.getType() == HivePrincipalType.UNKNOWN) {
      throw new HiveAuthzPluginException("Invalid principal type in " + principal);
    }
    if (principal.getType() == HivePrincipalType.ROLE) {
      return new HivePrincipal(principal.getName().toLowerCase(), HivePrincipalType.ROLE);
    }
    return principal;
  }

  public static List<HivePrincipal> getValidatedPrincipals(List<HivePrincipal> principals)
      throws HiveAuthzPluginException {
    List<HivePrincipal> validated = new ArrayList<>();
    for (HivePrincipal principal : principals) {
      validated.add(getValidatedPrincipal(principal));
    }
    return validated;
  }

  /**
   * Adds one message naming the missing privileges and the object, if any are missing.
   */
  public static void addMissingPrivMsg(Collection<SQLPrivTypeGrant> missingPrivs, HivePrivilegeObject hivePrivObject,
                                       List<String> deniedMessages) {
    if (missingPrivs != null && !missingPrivs.isEmpty()) {
      TreeSet<String> names = new TreeSet<>();
      for (SQLPrivTypeGrant priv : missingPrivs) {
        names.add(priv.toString());
      }
      deniedMessages.add(names + " on " + hivePrivObject);
    }
  }

  /**
   * Throws when any message was collected.
   */
  public static void assertNoDeniedPermissions(HivePrincipal hivePrincipal, HiveOperationType hiveOpType,
                                               List<String> deniedMessages) throws HiveAccessControlException {
    if (!deniedMessages.isEmpty()) {
      throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, "Permission denied: " + hivePrincipal
          + " does not have following privileges for operation " + hiveOpType + " " + deniedMessages);
    }
  }

  /**
   * The privileges the file system gives the user on a path (the nearest existing ancestor when
   * the path does not exist yet): ownership, SELECT for read, INSERT and DELETE for write.
   */
  public static RequiredPrivileges getPrivilegesFromFS(Path filePath, HiveConf conf, String userName)
      throws HiveAuthzPluginException {
    RequiredPrivileges availPrivs = new RequiredPrivileges();
    try {
      FileSystem fs = filePath.getFileSystem(conf);
      Path path = fs.makeQualified(filePath);
      while (!fs.exists(path) && path.getParent() != null) {
        path = path.getParent();
      }
      FileStatus status = fs.getFileStatus(path);
      FsPermission perm = status.getPermission();
      FsAction action;
      if (userName.equals(status.getOwner())) {
        availPrivs.addPrivilege(SQLPrivTypeGrant.OWNER_PRIV);
        action = perm.getUserAction();
      } else if (Arrays.asList(UserGroupInformation.createRemoteUser(userName).getGroupNames())
          .contains(status.getGroup())) {
        action = perm.getGroupAction();
      } else {
        action = perm.getOtherAction();
      }
      if (action.implies(FsAction.READ)) {
        availPrivs.addPrivilege(SQLPrivTypeGrant.SELECT_NOGRANT);
      }
      if (action.implies(FsAction.WRITE)) {
        availPrivs.addPrivilege(SQLPrivTypeGrant.INSERT_NOGRANT);
        availPrivs.addPrivilege(SQLPrivTypeGrant.DELETE_NOGRANT);
      }
    } catch (IOException e) {
      throw new HiveAuthzPluginException(e);
    }
    return availPrivs;
  }

  /**
   * Whether the user (or one of the roles) owns the object. Owners are kept by the metastore,
   * which this stand-in does not have, so nothing has an owner here.
   */
  public static boolean isOwner(String userName, List<String> curRoles, HivePrivilegeObject hivePrivObject)
      throws HiveAuthzPluginException {
    return false;
  }
}
