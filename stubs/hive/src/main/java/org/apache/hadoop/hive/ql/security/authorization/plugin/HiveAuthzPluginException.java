/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import org.apache.hadoop.hive.ql.ErrorMsg;

/**
 * An authorization plug-in failed: not a denial, but an error while deciding.
 */
public class HiveAuthzPluginException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ErrorMsg errorMsg;

  public HiveAuthzPluginException(String message) {
    this(message, ErrorMsg.GENERIC_ERROR);
  }

  public HiveAuthzPluginException(Throwable cause) {
    super(cause);
    this.errorMsg = ErrorMsg.GENERIC_ERROR;
  }

  public HiveAuthzPluginException(String message, ErrorMsg errorMsg) {
    super(message);
    this.errorMsg = errorMsg;
  }

  public HiveAuthzPluginException(Throwable cause, String message, ErrorMsg errorMsg) {
    super(message, cause);
    this.errorMsg = errorMsg;
  }

  public HiveAuthzPluginException(ErrorMsg errorMsg, String[] args) {
    super(errorMsg.format(args));
    this.errorMsg = errorMsg;
  }

  public HiveAuthzPluginException(Throwable cause, ErrorMsg errorMsg, String[] args) {
    super(errorMsg.format(args), cause);
    this.errorMsg = errorMsg;
  }

  public ErrorMsg getErrorMsg() {
    return errorMsg;
  }
}
