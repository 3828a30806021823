/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.pl.parse;

import java.util.List;
import java.util.Objects;

/**
 * A PL/SQL function named in a statement: database, name and parameter types, compared by value.
 */
public class PLFuncNameInfoEqualityWrapper {
  private final String dbName;
  private final String funcName;
  private final List<String> paramTypes;

  public PLFuncNameInfoEqualityWrapper(String dbName, String funcName, List<String> paramTypes) {
    this.dbName = dbName;
    this.funcName = funcName;
    this.paramTypes = paramTypes;
  }

  public String getDbName() {
    return dbName;
  }

  /**
   * For example db1.f(int,string).
   */
  public String getDisplayNameWithParamList() {
    return dbName + "." + funcName + "(" + String.join(",", paramTypes) + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PLFuncNameInfoEqualityWrapper)) {
      return false;
    }
    PLFuncNameInfoEqualityWrapper that = (PLFuncNameInfoEqualityWrapper) o;
    return Objects.equals(dbName, that.dbName) && Objects.equals(funcName, that.funcName)
        && Objects.equals(paramTypes, that.paramTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dbName, funcName, paramTypes);
  }
}
