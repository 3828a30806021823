/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import java.util.List;

/**
 * An object an operation reads or writes: the global scope, a database, a table or view (or
 * some of its columns), a file system URI, a function, a database link, an application or a
 * stream job. For applications the application name is held as dbname, for stream jobs the job
 * name as objectName.
 */
public class HivePrivilegeObject {

  public enum HivePrivilegeObjectType {
    GLOBAL, DATABASE, TABLE_OR_VIEW, COLUMN, LOCAL_URI, DFS_URI, FUNCTION, DBLINK, APPLICATION, STREAMJOB
  }

  private final HivePrivilegeObjectType type;
  private final String dbname;
  private final String objectName;
  private final List<String> columns;

  public HivePrivilegeObject(HivePrivilegeObjectType type, String dbname, String objectName) {
    this(type, dbname, objectName, null);
  }

  public HivePrivilegeObject(HivePrivilegeObjectType type, String dbname, String objectName,
                             List<String> columns) {
    this.type = type;
    this.dbname = dbname;
    this.objectName = objectName;
    this.columns = columns;
  }

  public HivePrivilegeObjectType getType() {
    return type;
  }

  public String getDbname() {
    return dbname;
  }

  public String getObjectName() {
    return objectName;
  }

  public List<String> getColumns() {
    return columns;
  }

  @Override
  public String toString() {
    String name = dbname == null ? objectName : (objectName == null ? dbname : dbname + "." + objectName);
    return "Object [type=" + type + ", name=" + name + (columns == null ? "" : ", columns=" + columns) + "]";
  }
}
