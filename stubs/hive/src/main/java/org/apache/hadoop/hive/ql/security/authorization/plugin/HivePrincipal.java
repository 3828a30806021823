/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * A user, group or role named in an authorization statement.
 */
public class HivePrincipal {

  public enum HivePrincipalType {
    USER, GROUP, ROLE, UNKNOWN
  }

  private final String name;
  private final HivePrincipalType type;

  public HivePrincipal(String name, HivePrincipalType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public HivePrincipalType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Principal [name=" + name + ", type=" + type + "]";
  }
}
