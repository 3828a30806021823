/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hive.service.auth;

import javax.security.sasl.AuthenticationException;

/**
 * Checks a user name and password given to the engine's server
 * (hive.server2.custom.authentication.class).
 */
public interface PasswdAuthenticationProvider {

  /**
   * Returns normally when the password is right, throws otherwise.
   */
  void Authenticate(String user, String password) throws AuthenticationException;
}
