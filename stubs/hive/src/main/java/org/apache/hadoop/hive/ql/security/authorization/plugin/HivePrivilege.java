/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import java.util.List;

/**
 * A privilege named in a GRANT or REVOKE (SELECT, INSERT, ..., ALL), optionally on columns.
 */
public class HivePrivilege {
  private final String name;
  private final List<String> columns;

  public HivePrivilege(String name, List<String> columns) {
    this.name = name.toUpperCase();
    this.columns = columns;
  }

  public String getName() {
    return name;
  }

  public List<String> getColumns() {
    return columns;
  }
}
