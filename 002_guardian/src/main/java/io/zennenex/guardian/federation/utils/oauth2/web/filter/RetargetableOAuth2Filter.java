package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.org.apache.commons.lang.StringUtils;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * A filter that sends the OAuth2 server a redirect URI. The URI is made from the request URL,
 * which behind a proxy names this host as the proxy reached it; init parameter
 * "redirectBaseUrl" (scheme, host and port, e.g. https://guardian.example:8380) retargets it to
 * the address browsers use. Without it the URI stays as made.
 */
public abstract class RetargetableOAuth2Filter extends AbstractOAuth2Filter {

    private String redirectBaseUrl;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        setRedirectBaseUrl(filterConfig.getInitParameter("redirectBaseUrl"));
        super.init(filterConfig);
    }

    public void setRedirectBaseUrl(String redirectBaseUrl) {
        this.redirectBaseUrl = StringUtils.isEmpty(redirectBaseUrl) ? null :
            StringUtils.stripEnd(redirectBaseUrl, "/");
    }

    /**
     * The redirection filter and the processing filter both pass the URI through here, so the
     * authorization request and the token request name the same redirect URI.
     *
     * @return the URI with its scheme, host and port replaced by the redirect base URL, if set.
     */
    protected String getFinalRedirectUri(String uri) {
        if (redirectBaseUrl == null) {
            return uri;
        }
        // The request URL always has a path, which starts at the first slash after "scheme://".
        int schemeEnd = uri.indexOf("://");
        int pathStart = uri.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
        return pathStart < 0 ? redirectBaseUrl : redirectBaseUrl + uri.substring(pathStart);
    }
}
