/*
 * Carries an OAuth2 error code alongside the message.
 */
package io.zennenex.guardian.federation.utils.oauth2.client;

/**
 * This exception is thrown when client can not communicate with other servers.
 */
public class OAuth2ClientException extends Exception {

  /**
   * Stays "invalid_request" for the three constructors that take no errorType, including those
   * used for wrapped causes.
   */
  private String errorType = "invalid_request";

  public OAuth2ClientException(String message) {
    super(message);
  }

  public OAuth2ClientException(String errorType, String message) {
    super(message);
    this.errorType = errorType;
  }

  public OAuth2ClientException(Throwable cause) {
    super(cause);
  }

  public OAuth2ClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public OAuth2ClientException(String errorType, String message, Throwable cause) {
    super(message, cause);
    this.errorType = errorType;
  }

  public String getErrorType() {
    return errorType;
  }
}
