/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import org.apache.hadoop.hive.ql.ErrorMsg;

/**
 * An authorization plug-in failed: not a denial, but an error while deciding. The message is the
 * one given, or the error's message with its arguments.
 */
public class HiveAuthzPluginException extends Exception {
  private static final long serialVersionUID = 1L;

  public HiveAuthzPluginException(String message) {
    super(message);
  }

  public HiveAuthzPluginException(Throwable cause) {
    super(cause);
  }

  public HiveAuthzPluginException(String message, ErrorMsg errorMsg) {
    super(message);
  }

  public HiveAuthzPluginException(Throwable cause, String message, ErrorMsg errorMsg) {
    super(message, cause);
  }

  public HiveAuthzPluginException(ErrorMsg errorMsg, String[] args) {
    super(errorMsg.format(args));
  }

  public HiveAuthzPluginException(Throwable cause, ErrorMsg errorMsg, String[] args) {
    super(errorMsg.format(args), cause);
  }
}
