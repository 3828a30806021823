/*
 * Sends OAuth2 token, refresh and user-info requests as POST form calls through a
 * RestHAHttpClient. Each public method builds its form parameters inside a Work callback, and
 * process runs it, turning any error in the result into a thrown exception. All calls share one
 * BasicAuthHeaderModifier for client authentication and one OAuth2ClientFailureProcessor for error
 * responses. Every field is final and set at construction, so an instance holds no per-request
 * state. The endpoint is passed through Utils.addLeadingSlash before it is joined to the client's
 * base URLs.
 */
package io.zennenex.guardian.federation.utils.oauth2.client;

import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_AUTHORIZATION_CODE;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_CLIENT_CREDENTIALS;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_CODE;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_GRANT_TYPE;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_REDIRECT_URI;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_REFRESH_TOKEN;
import static io.zennenex.guardian.federation.utils.oauth2.UtilConstants.OAUTH2_TOKEN;
import static io.zennenex.guardian.ha.httpclient.HttpMethod.POST;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.ha.httpclient.BasicAuthHeaderModifier;
import io.zennenex.guardian.ha.httpclient.RequestResult;
import io.zennenex.guardian.ha.httpclient.rest.RestFailureProcessor;
import io.zennenex.guardian.ha.httpclient.rest.RestHAHttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HA {@link OAuth2Client} implementation.
 * <p>
 * NOTE: this class is immutable.
 */
public class OAuth2HAClient implements OAuth2Client {

  private final RestHAHttpClient restClient;
  private final BasicAuthHeaderModifier requestModifier;

  private final RestFailureProcessor<OAuth2ClientException> failureProcessor =
      new OAuth2ClientFailureProcessor();

  /**
   * Package-private, so instances come from OAuth2ClientBuilder.build, which supplies both
   * arguments.
   */
  OAuth2HAClient(RestHAHttpClient restClient, BasicAuthHeaderModifier requestModifier) {
    this.restClient = restClient;
    this.requestModifier = requestModifier;
  }

  @Override
  public <R> R requestToken(final String endpoint, final String authorizationCode,
                            final String redirectUri, final TypeReference<R> typeReference)
      throws OAuth2ClientException {

    return process(new Work<R>() {
      @Override
      public RequestResult<R, OAuth2ClientException> getRequestResult() throws Exception {
        // LinkedHashMap keeps parameters in insertion order; for example,
        // grant_type=authorization_code, then code, then redirect_uri.
        Map<String, String> params = new LinkedHashMap<>();
        params.put(OAUTH2_GRANT_TYPE, OAUTH2_AUTHORIZATION_CODE);
        params.put(OAUTH2_CODE, authorizationCode);
        params.put(OAUTH2_REDIRECT_URI, redirectUri);

        return restClient.request(
            POST, Utils.addLeadingSlash(endpoint), params,
            typeReference, failureProcessor, requestModifier);
      }
    });
  }

  @Override
  public <R> R requestToken(final String endpoint, final TypeReference<R> typeReference)
      throws OAuth2ClientException {

    return process(new Work<R>() {
      @Override
      public RequestResult<R, OAuth2ClientException> getRequestResult() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // Only grant_type is sent; the client identity travels in the header added by
        // requestModifier.
        params.put(OAUTH2_GRANT_TYPE, OAUTH2_CLIENT_CREDENTIALS);

        return restClient.request(
            POST, Utils.addLeadingSlash(endpoint), params,
            typeReference, failureProcessor, requestModifier);
      }
    });
  }

  @Override
  public <R> R requestUserInfo(final String endpoint, final String accessToken,
                               final TypeReference<R> typeReference)
      throws OAuth2ClientException {

    return process(new Work<R>() {
      @Override
      public RequestResult<R, OAuth2ClientException> getRequestResult() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // Sends just the access token under "token", with no grant_type.
        params.put(OAUTH2_TOKEN, accessToken);

        return restClient.request(
            POST, Utils.addLeadingSlash(endpoint), params,
            typeReference, failureProcessor, requestModifier);
      }
    });
  }

  @Override
  public <R> R refreshToken(final String endpoint, final String refreshToken,
                            final TypeReference<R> typeReference)
      throws OAuth2ClientException {

    return process(new Work<R>() {
      @Override
      public RequestResult<R, OAuth2ClientException> getRequestResult() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // Produces grant_type=refresh_token followed by refresh_token=<the given token>.
        params.put(OAUTH2_GRANT_TYPE, OAUTH2_REFRESH_TOKEN);
        params.put(OAUTH2_REFRESH_TOKEN, refreshToken);

        return restClient.request(
            POST, Utils.addLeadingSlash(endpoint), params,
            typeReference, failureProcessor, requestModifier);
      }
    });
  }

  /**
   * A result that carries an error is thrown even if it also holds a value.
   */
  private static void throwExceptionIfError(RequestResult<?, OAuth2ClientException> requestResult)
      throws OAuth2ClientException {
    OAuth2ClientException exception = requestResult.getError();
    if (exception != null) {
      throw exception;
    }
  }

  private <R> R process(Work<R> work) throws OAuth2ClientException {
    try {
      RequestResult<R, OAuth2ClientException> requestResult = work.getRequestResult();
      throwExceptionIfError(requestResult);
      return requestResult.getResult();
    } catch (OAuth2ClientException e) {
      throw e;
    } catch (Exception e) {
      // Any other failure, such as one from restClient.request, is wrapped with its cause and
      // takes the default error type "invalid_request".
      throw new OAuth2ClientException("Failed to process request result.", e);
    }
  }

  /**
   * Lets each public method supply only the request it builds, while process handles errors the
   * same way for all four.
   */
  private interface Work<R> {
    RequestResult<R, OAuth2ClientException> getRequestResult() throws Exception;
  }
}
