/*
 * Exchanges an authorization code for tokens at a token endpoint and returns them as an
 * OAuth2TokenWrapper. The client is either passed in ready-made or built from base URLs plus the
 * client id and secret. The endpoint, code and redirect URI are kept in fields and sent unchanged
 * on each fetch call. The response is read as a flat string map, and any failure reaches the
 * caller as an AuthException.
 */
package io.zennenex.guardian.federation.utils.oauth2.common.fetcher;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.federation.utils.common.AuthException;
import io.zennenex.guardian.federation.utils.common.CredentialFetcher;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2Client;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2ClientBuilder;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2ClientCredentialWrapper;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.util.Map;

public class OAuth2TokenFetcher implements CredentialFetcher<OAuth2TokenWrapper> {
    private String tokenEndpoint;
    private OAuth2Client client;
    private String authorizationCode;
    private String redirectUri;

    public OAuth2TokenFetcher(String[] baseUrls, String tokenEndpoint,
                              OAuth2ClientCredentialWrapper clientCredentialWrapper,
                              String authorizationCode, String redirectUri) {
        this.tokenEndpoint = tokenEndpoint;
        // The credential wrapper is dereferenced here, so it must be non-null; only its id and
        // secret are kept, and only inside the built client.
        client = new OAuth2ClientBuilder()
                .baseUrls(baseUrls)
                .clientId(clientCredentialWrapper.getClientId())
                .clientSecret(clientCredentialWrapper.getClientSecret())
                .build();
        this.authorizationCode = authorizationCode;
        this.redirectUri = redirectUri;
    }

    public OAuth2TokenFetcher(OAuth2Client client, String tokenEndpoint,
                              String authorizationCode, String redirectUri) {
        this.client = client;
        this.tokenEndpoint = tokenEndpoint;
        this.authorizationCode = authorizationCode;
        this.redirectUri = redirectUri;
    }

    @Override
    public OAuth2TokenWrapper fetch() throws AuthException {
        try {
            Map<String, String> responseMap = client.requestToken(tokenEndpoint, authorizationCode, redirectUri,
                    new TypeReference<Map<String, String>>() {});

            String accessToken = responseMap.get("access_token");
            String refreshToken = responseMap.get("refresh_token");
            // Only the access token is required: a response without refresh_token still succeeds
            // and yields a wrapper whose refresh token is null.
            if (accessToken == null) {
                throw new AuthException("Failed to parse access token from response");
            }
            return new OAuth2TokenWrapper(accessToken, refreshToken);
        } catch (Exception e) {
            // An AuthException raised above is rethrown as is rather than wrapped a second time;
            // every other exception, including client and parsing errors, becomes the cause of a
            // new AuthException.
            throw e instanceof AuthException ? (AuthException) e : new AuthException(e);
        }
    }
}
