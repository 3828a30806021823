/*
 * Pairs an optional client credential with an optional token and exposes their parts through
 * getters that tolerate a missing half, so callers can read a client id or access token without
 * first checking which wrapper is present. The object cannot be changed after construction, and
 * its equality, hash and string form are all derived from the two wrapper references.
 */
package io.zennenex.guardian.federation.utils.oauth2.common;

import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2ClientCredentialWrapper;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.util.Objects;

public class OAuth2Credential {
    private final OAuth2ClientCredentialWrapper clientCredentialWrapper;
    private final OAuth2TokenWrapper tokenWrapper;
    public OAuth2Credential(OAuth2ClientCredentialWrapper clientCredentialWrapper, OAuth2TokenWrapper tokenWrapper) {
        this.clientCredentialWrapper = clientCredentialWrapper;
        this.tokenWrapper = tokenWrapper;
    }

    /**
     * Each of the four part getters returns null when its wrapper is absent, so a null result does
     * not tell whether the wrapper or the value inside it was missing.
     */
    public String getClientId() {
        return clientCredentialWrapper == null ? null : clientCredentialWrapper.getClientId();
    }

    public String getClientSecret() {
        return clientCredentialWrapper == null ? null : clientCredentialWrapper.getClientSecret();
    }

    public String getAccessToken() {
        return tokenWrapper == null ? null : tokenWrapper.getAccessToken();
    }

    public String getRefreshToken() {
        return tokenWrapper == null ? null : tokenWrapper.getRefreshToken();
    }

    public OAuth2ClientCredentialWrapper getClientCredentialWrapper() {
        return clientCredentialWrapper;
    }

    public OAuth2TokenWrapper getTokenWrapper() {
        return tokenWrapper;
    }

    @Override
    public String toString() {
        // A missing wrapper is printed as its simple class name followed by {null}, so with no
        // client credential the output begins
        // OAuth2Credential{OAuth2ClientCredentialWrapper{null}, ...}.
        String clientCredentialStr = clientCredentialWrapper == null ?
                OAuth2ClientCredentialWrapper.class.getSimpleName() + "{null}" : clientCredentialWrapper.toString();
        String oauth2TokenStr = tokenWrapper == null ? OAuth2TokenWrapper.class.getSimpleName() + "{null}" : tokenWrapper.toString();
        return getClass().getSimpleName() + "{" + clientCredentialStr + ", " + oauth2TokenStr + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The runtime classes must match exactly, so an instance of a subclass never equals a
        // plain OAuth2Credential, even when both wrappers are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2Credential that = (OAuth2Credential) o;
        return Objects.equals(clientCredentialWrapper, that.clientCredentialWrapper) &&
                Objects.equals(tokenWrapper, that.tokenWrapper);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientCredentialWrapper, tokenWrapper);
    }
}
