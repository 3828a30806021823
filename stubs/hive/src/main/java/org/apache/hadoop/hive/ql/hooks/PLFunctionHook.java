/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.hooks;

/**
 * Called by the engine around PL/SQL function statements; a method that throws stops the
 * statement. The base hooks do nothing.
 */
public class PLFunctionHook {
  private boolean createFuncReplace;

  public void onCreate(HookContext hookContext) throws Exception {
  }

  public void onDesc(HookContext hookContext) throws Exception {
  }

  public void onDescExtended(HookContext hookContext) throws Exception {
  }

  public void onExec(HookContext hookContext) throws Exception {
  }

  public void onDrop(HookContext hookContext) throws Exception {
  }

  /**
   * Whether the CREATE being hooked is CREATE OR REPLACE.
   */
  public boolean isCreateFuncReplace() {
    return createFuncReplace;
  }
}
