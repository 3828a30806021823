/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import org.apache.hadoop.hive.ql.ErrorMsg;

/**
 * The user lacks a privilege the operation needs.
 */
public class HiveAccessControlException extends Exception {
  private static final long serialVersionUID = 1L;

  public HiveAccessControlException(ErrorMsg errorMsg, String message) {
    super(message);
  }
}
