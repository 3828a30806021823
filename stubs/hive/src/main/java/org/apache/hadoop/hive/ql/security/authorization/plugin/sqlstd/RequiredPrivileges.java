/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;

/**
 * A set of privileges: those an operation needs, or those a user holds.
 */
public class RequiredPrivileges {
  private final Set<SQLPrivTypeGrant> privilegeSet = EnumSet.noneOf(SQLPrivTypeGrant.class);

  public void addPrivilege(SQLPrivTypeGrant priv) {
    privilegeSet.add(priv);
  }

  public void addPrivilege(String priv, boolean withGrant) throws HiveAuthzPluginException {
    addPrivilege(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.getRequirePrivilege(priv), withGrant));
  }

  public void addAll(SQLPrivTypeGrant[] privs) {
    for (SQLPrivTypeGrant priv : privs) {
      addPrivilege(priv);
    }
  }

  public Set<SQLPrivTypeGrant> getRequiredPrivilegeSet() {
    return privilegeSet;
  }

  /**
   * The privileges of this set that availPrivs does not cover. The admin privilege covers all; a
   * privilege with grant option covers the same one without; with ownerHasAll the owner
   * privilege covers all as well.
   */
  public Collection<SQLPrivTypeGrant> findMissingPrivs(RequiredPrivileges availPrivs, boolean ownerHasAll) {
    Set<SQLPrivTypeGrant> avail = availPrivs.privilegeSet;
    Collection<SQLPrivTypeGrant> missing = new ArrayList<>();
    if (avail.contains(SQLPrivTypeGrant.ADMIN_PRIV)
        || (ownerHasAll && avail.contains(SQLPrivTypeGrant.OWNER_PRIV))) {
      return missing;
    }
    for (SQLPrivTypeGrant priv : privilegeSet) {
      if (avail.contains(priv)) {
        continue;
      }
      if (priv.getPrivType() != null && !priv.isWithGrant()
          && avail.contains(SQLPrivTypeGrant.getSQLPrivTypeGrant(priv.getPrivType(), true))) {
        continue;
      }
      missing.add(priv);
    }
    return missing;
  }
}
