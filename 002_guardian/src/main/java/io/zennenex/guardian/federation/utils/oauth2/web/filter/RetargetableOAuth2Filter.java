package io.zennenex.guardian.federation.utils.oauth2.web.filter;

/**
 * A filter that sends the OAuth2 server a redirect URI made from the request URL.
 */
public abstract class RetargetableOAuth2Filter extends AbstractOAuth2Filter {

    /**
     * The redirection filter and the processing filter both pass the URI through here, so the
     * authorization request and the token request name the same redirect URI.
     *
     * @return the URI as made.
     */
    protected String getFinalRedirectUri(String uri) {
        return uri;
    }
}
