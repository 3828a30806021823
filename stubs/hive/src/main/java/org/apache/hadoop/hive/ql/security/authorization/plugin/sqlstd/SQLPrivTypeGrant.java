/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

/**
 * A SQL privilege with or without the grant option, plus the object-owner and admin privileges
 * (which have no privilege type).
 */
public enum SQLPrivTypeGrant {
  SELECT_NOGRANT(SQLPrivilegeType.SELECT, false),
  SELECT_WGRANT(SQLPrivilegeType.SELECT, true),
  INSERT_NOGRANT(SQLPrivilegeType.INSERT, false),
  INSERT_WGRANT(SQLPrivilegeType.INSERT, true),
  UPDATE_NOGRANT(SQLPrivilegeType.UPDATE, false),
  UPDATE_WGRANT(SQLPrivilegeType.UPDATE, true),
  DELETE_NOGRANT(SQLPrivilegeType.DELETE, false),
  DELETE_WGRANT(SQLPrivilegeType.DELETE, true),
  CREATE_NOGRANT(SQLPrivilegeType.CREATE, false),
  CREATE_WGRANT(SQLPrivilegeType.CREATE, true),
  OWNER_PRIV("OBJECT OWNERSHIP"),
  ADMIN_PRIV("ADMIN PRIVILEGE");

  private final SQLPrivilegeType privType;
  private final boolean withGrant;
  private final String privDesc;

  SQLPrivTypeGrant(SQLPrivilegeType privType, boolean withGrant) {
    this.privType = privType;
    this.withGrant = withGrant;
    this.privDesc = privType.name() + (withGrant ? " with grant" : "");
  }

  SQLPrivTypeGrant(String privDesc) {
    this.privType = null;
    this.withGrant = false;
    this.privDesc = privDesc;
  }

  public SQLPrivilegeType getPrivType() {
    return privType;
  }

  public boolean isWithGrant() {
    return withGrant;
  }

  public static SQLPrivTypeGrant getSQLPrivTypeGrant(SQLPrivilegeType privType, boolean withGrant) {
    for (SQLPrivTypeGrant privGrant : values()) {
      if (privGrant.privType == privType && privGrant.withGrant == withGrant) {
        return privGrant;
      }
    }
    throw new IllegalArgumentException("No privilege " + privType + (withGrant ? " with grant" : ""));
  }

  @Override
  public String toString() {
    return privDesc;
  }
}
