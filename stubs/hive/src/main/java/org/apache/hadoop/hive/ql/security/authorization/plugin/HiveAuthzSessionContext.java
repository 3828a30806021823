/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * The session an authorizer is created for: which kind of client opened it, and its id; the
 * plug-in only passes it on.
 */
public class HiveAuthzSessionContext {

  public enum CLIENT_TYPE {
    HIVESERVER2
  }

  public HiveAuthzSessionContext(CLIENT_TYPE clientType, String sessionString) {
  }
}
