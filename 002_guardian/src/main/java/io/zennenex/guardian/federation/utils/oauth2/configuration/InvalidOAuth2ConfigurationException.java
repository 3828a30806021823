package io.zennenex.guardian.federation.utils.oauth2.configuration;

/**
 * This exception is thrown when oauth2-configuration.yml is missing, unreadable or lacks a
 * property that is needed.
 */
public class InvalidOAuth2ConfigurationException extends RuntimeException {

  public InvalidOAuth2ConfigurationException(String message) {
    super(message);
  }

  public InvalidOAuth2ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
