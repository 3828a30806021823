/*
 * Holds an access token and an optional refresh token as final fields; only the access token is
 * handed out by getAuthCredential. Instances are serializable, so they can sit inside a
 * TokenAssertion kept in a session, and they compare by both tokens.
 */
package io.zennenex.guardian.federation.utils.oauth2.common.wrapper;

import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.utils.common.Credential;

import java.io.Serializable;
import java.util.Objects;

/**
 * An access token and, when there is one, its refresh token.
 */
public class OAuth2TokenWrapper implements Credential, Serializable {

    /**
     * Kept at 1 so serialized forms stay compatible; changing it makes earlier serialized tokens
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String accessToken;
    private final String refreshToken;

    public OAuth2TokenWrapper(String accessToken) {
        // Leaves the refresh token null.
        this(accessToken, null);
    }

    public OAuth2TokenWrapper(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The access token authenticates its holder.
     */
    @Override
    public String getAuthCredential() {
        return accessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2TokenWrapper that = (OAuth2TokenWrapper) o;
        return Objects.equals(accessToken, that.accessToken) &&
                Objects.equals(refreshToken, that.refreshToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessToken, refreshToken);
    }

    @Override
    public String toString() {
        // Both tokens are masked as ******, or printed as null when absent.
        return getClass().getSimpleName() + "{accessToken='" + Utils.hide(accessToken)
                + "', refreshToken='" + Utils.hide(refreshToken) + "'}";
    }
}
