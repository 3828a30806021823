/*
 * Obtains a fresh access token and refresh token by presenting an existing refresh token to a
 * token endpoint. The client is supplied in the same two ways as in the code-exchange fetcher.
 * Unlike that fetcher, a successful result always carries both tokens, and any failure surfaces as
 * an AuthException.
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

public class OAuth2TokenRefresher implements CredentialFetcher<OAuth2TokenWrapper> {
    private String tokenEndpoint;
    private OAuth2Client client;
    private String refreshToken;

    public OAuth2TokenRefresher(String[] baseUrls, String tokenEndpoint, OAuth2ClientCredentialWrapper clientCredentialWrapper,
                              String refreshToken) {
        this.tokenEndpoint = tokenEndpoint;
        // The credential wrapper must be non-null, because its id and secret are read immediately
        // to configure the client.
        client = new OAuth2ClientBuilder()
                .baseUrls(baseUrls)
                .clientId(clientCredentialWrapper.getClientId())
                .clientSecret(clientCredentialWrapper.getClientSecret())
                .build();
        this.refreshToken = refreshToken;
    }

    public OAuth2TokenRefresher(OAuth2Client client, String tokenEndpoint, String refreshToken) {
        this.client = client;
        this.tokenEndpoint = tokenEndpoint;
        this.refreshToken = refreshToken;
    }

    @Override
    public OAuth2TokenWrapper fetch() throws AuthException {
        try {
            Map<String, String> responseMap = client.refreshToken(tokenEndpoint, refreshToken,
                    new TypeReference<Map<String, String>>() {});

            String accessToken = responseMap.get("access_token");
            String newRefreshToken = responseMap.get("refresh_token");
            // Both values must be present. A response that omits refresh_token counts as a failure
            // here, whereas the code exchange accepts it, so the returned wrapper never holds a
            // null refresh token.
            if (accessToken == null || newRefreshToken == null) {
                throw new AuthException("Failed to parse access/refresh token from response");
            }
            return new OAuth2TokenWrapper(accessToken, newRefreshToken);
        } catch (Exception e) {
            throw e instanceof AuthException ? (AuthException) e : new AuthException(e);
        }
    }
}
