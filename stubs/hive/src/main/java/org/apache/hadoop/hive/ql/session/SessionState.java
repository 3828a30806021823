/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.session;

/**
 * The state of the session the current thread works for.
 */
public class SessionState {
  private static final ThreadLocal<SessionState> CURRENT = new ThreadLocal<>();

  private String userIpAddress;

  /**
   * The current thread's session, or null when it has none.
   */
  public static SessionState get() {
    return CURRENT.get();
  }

  public String getUserIpAddress() {
    return userIpAddress;
  }
}
