/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hive.service;

/**
 * Helpers of the engine's server.
 */
public class ServiceUtils {

  /**
   * Where the domain part of a user name (user@domain or user/host) begins: the first '/' or '@',
   * or -1 when there is none.
   */
  public static int indexOfDomainMatch(String userName) {
    if (userName == null) {
      return -1;
    }
    int slash = userName.indexOf('/');
    int at = userName.indexOf('@');
    if (slash == -1 || at == -1) {
      return Math.max(slash, at);
    }
    return Math.min(slash, at);
  }
}
