/*
 * An immutable pair compared by value: two wrappers are equal when both the ID and the secret
 * match, null matching null, and toString masks the secret.
 */
package io.zennenex.guardian.federation.utils.oauth2.common.wrapper;

import io.zennenex.guardian.federation.common.util.Utils;

import java.util.Objects;

/**
 * The ID and secret of an OAuth2 client.
 */
public class OAuth2ClientCredentialWrapper {

    private final String clientId;
    private final String clientSecret;

    public OAuth2ClientCredentialWrapper(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain wrapper.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2ClientCredentialWrapper that = (OAuth2ClientCredentialWrapper) o;
        return Objects.equals(clientId, that.clientId) &&
                Objects.equals(clientSecret, that.clientSecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, clientSecret);
    }

    @Override
    public String toString() {
        // The ID shows as is; the secret shows as ****** whatever its length, or as null when
        // unset.
        return getClass().getSimpleName() + "{clientId='" + clientId
                + "', clientSecret='" + Utils.hide(clientSecret) + "'}";
    }
}
