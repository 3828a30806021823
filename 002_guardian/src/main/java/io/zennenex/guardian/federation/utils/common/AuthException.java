package io.zennenex.guardian.federation.utils.common;

/**
 * This exception is thrown when a credential can not be fetched or validated.
 */
public class AuthException extends Exception {

  public AuthException(String message) {
    super(message);
  }

  public AuthException(Throwable cause) {
    super(cause);
  }
}
