/*
 * Holds shared string names: OAuth2 form parameter names and values, error codes, and keys
 * beginning with "_const_oauth2_" used as attribute names.
 */
package io.zennenex.guardian.federation.utils.oauth2;

/**
 * constants.
 */
public class UtilConstants {

  public static final String OAUTH2_STATE = "state";
  public static final String OAUTH2_CODE = "code";
  public static final String OAUTH2_SCOPE = "scope";

  public static final String OAUTH2_CLIENT_ID = "client_id";
  public static final String OAUTH2_CLIENT_SECRET = "client_secret";
  public static final String OAUTH2_REDIRECT_URI = "redirect_uri";

  public static final String OAUTH2_GRANT_TYPE = "grant_type";
  public static final String OAUTH2_RESPONSE_TYPE = "response_type";

  /**
   * These two grant types are sent as grant_type values by OAuth2HAClient.
   */
  public static final String OAUTH2_AUTHORIZATION_CODE = "authorization_code";
  public static final String OAUTH2_CLIENT_CREDENTIALS = "client_credentials";

  /**
   * OAuth2 error type.
   */
  public static final String OAUTH2_INVALID_REQUEST = "invalid_request";
  /**
   * OAUTH2_INVALID_REQUEST matches the default errorType of OAuth2ClientException.
   */
  public static final String OAUTH2_INVALID_TOKEN = "invalid_token";

  public static final String OAUTH2_ACCESS_TOKEN = "access_token";
  /**
   * In OAuth2HAClient.refreshToken this one string is both the grant_type value and the name of
   * the parameter that carries the token.
   */
  public static final String OAUTH2_REFRESH_TOKEN = "refresh_token";
  /**
   * requestUserInfo sends the access token under this name.
   */
  public static final String OAUTH2_TOKEN = "token";

  /**
   * These prefixed names are unlikely to collide with other attribute names.
   */
  public static final String OAUTH2_SESSION_ASSERTION = "_const_oauth2_assertion_";
  public static final String OAUTH2_SESSION_STATE = "_const_oauth2_state_";
  public static final String OAUTH2_SKIP_REDIRECTION = "_const_oauth2_skip_redirection_";
  public static final String OAUTH2_SKIP_WRAPPING = "_const_oauth2_skip_wrapping_";

  public static final String ATTRIBUTE_USER_DETAILS = "userDetails";
}
