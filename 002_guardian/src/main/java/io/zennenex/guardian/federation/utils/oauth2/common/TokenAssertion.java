package io.zennenex.guardian.federation.utils.oauth2.common;

import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.io.Serializable;
import java.util.Map;

/**
 * The assertion made from a validated OAuth2 token. It is kept in HTTP sessions, so it is
 * serializable.
 */
public class TokenAssertion implements Assertion, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final OAuth2TokenWrapper token;

    /**
     * An invalid assertion, for a token the server rejected.
     */
    public TokenAssertion() {
        this(null, null, null);
    }

    /**
     * @param token      the token validated, or null when the user signed in otherwise.
     */
    public TokenAssertion(String name, OAuth2TokenWrapper token, Map<String, Object> attributes) {
        this.name = name;
        this.token = token;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        return name != null;
    }

    @Override
    public OAuth2TokenWrapper getCredentials() {
        return token;
    }
}
