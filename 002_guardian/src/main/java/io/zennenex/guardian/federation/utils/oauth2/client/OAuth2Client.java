package io.zennenex.guardian.federation.utils.oauth2.client;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;

/**
 * A client of an OAuth2 server. Each call decodes the server's reply into the type given.
 */
public interface OAuth2Client {

  /**
   * Exchanges an authorization code for tokens (the authorization-code grant).
   */
  <R> R requestToken(String endpoint, String authorizationCode, String redirectUri,
                     TypeReference<R> typeReference) throws OAuth2ClientException;

  /**
   * Gets a token for the client itself (the client-credentials grant).
   */
  <R> R requestToken(String endpoint, TypeReference<R> typeReference) throws OAuth2ClientException;

  /**
   * Validates an access token and gets what the server knows of its user.
   */
  <R> R requestUserInfo(String endpoint, String accessToken, TypeReference<R> typeReference)
      throws OAuth2ClientException;

  /**
   * Trades a refresh token for new tokens.
   */
  <R> R refreshToken(String endpoint, String refreshToken, TypeReference<R> typeReference)
      throws OAuth2ClientException;
}
