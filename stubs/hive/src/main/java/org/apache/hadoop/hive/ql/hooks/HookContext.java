/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.hooks;

import java.util.Set;

import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;

/**
 * What a hook is told about the statement: the user and the PL/SQL functions it names.
 */
public class HookContext {
  private final String userName;
  private final Set<PLFuncNameInfoEqualityWrapper> plFuncNameInfos;

  public HookContext(String userName, Set<PLFuncNameInfoEqualityWrapper> plFuncNameInfos) {
    this.userName = userName;
    this.plFuncNameInfos = plFuncNameInfos;
  }

  public String getUserName() {
    return userName;
  }

  public Set<PLFuncNameInfoEqualityWrapper> getPlFuncNameInfos() {
    return plFuncNameInfos;
  }
}
