/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql;

import java.text.MessageFormat;

/**
 * Error codes of the engine with their message patterns ({0}, {1}, ... take the arguments).
 */
public enum ErrorMsg {
  GENERIC_ERROR(40000, "Exception while processing"),
  ERROR_20388(20388, "Permission denied on the requested columns"),
  ERROR_20391(20391, "Unsupported privilege object type: {0}"),
  ERROR_20401(20401, "Privilege type must not be null"),
  ERROR_20402(20402, "Unsupported privilege type: {0}");

  private final int errorCode;
  private final String mesg;

  ErrorMsg(int errorCode, String mesg) {
    this.errorCode = errorCode;
    this.mesg = mesg;
  }

  /**
   * The message with the arguments put in, prefixed by the code.
   */
  public String format(String... args) {
    return "Error " + errorCode + ": " + MessageFormat.format(mesg, (Object[]) args);
  }
}
