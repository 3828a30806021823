/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * The session an authorizer is created for: which kind of client opened it, and its id.
 */
public class HiveAuthzSessionContext {

  public enum CLIENT_TYPE {
    HIVESERVER2, HIVECLI
  }

  private final CLIENT_TYPE clientType;
  private final String sessionString;

  public HiveAuthzSessionContext(CLIENT_TYPE clientType, String sessionString) {
    this.clientType = clientType;
    this.sessionString = sessionString;
  }

  public CLIENT_TYPE getClientType() {
    return clientType;
  }
}
