/*
 * Sends unauthenticated browsers to the OAuth2 authorization endpoint. It first turns an "error"
 * plus "error_description" callback into a 500. It lets through requests marked by the
 * access-token filter or matching the ignore pattern. Otherwise it redirects when the session
 * holds no assertion and the request carries no authorization code, storing a random state in the
 * session for OAuth2AuthProcessingFilter to check on the callback. Requests that already have an
 * assertion or a code continue down the chain.
 */
package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.org.apache.commons.lang.RandomStringUtils;
import io.zennenex.guardian.federation.org.apache.commons.lang.StringUtils;
import io.zennenex.guardian.federation.org.apache.http.client.utils.URIBuilder;
import io.zennenex.guardian.federation.utils.common.Assertion;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This filter is for normal oauth2 code mode.
 */
public class OAuth2RedirectionFilter extends RetargetableOAuth2Filter {

    /**
     * One shared SecureRandom supplies the state values for all requests.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    private String authorizationEndpoint;

    private String clientId;
    private Pattern pattern;
    private String scope;

    @Override
    public void initInternal(FilterConfig filterConfig) throws ServletException {
        this.setAuthorizationEndpoint(filterConfig.getInitParameter("authorizationEndpoint"));
        this.setClientId(filterConfig.getInitParameter("clientId"));
        this.setIgnorePattern(filterConfig.getInitParameter("ignorePattern"));
        this.setScope(filterConfig.getInitParameter("scope"));
        logger.debug("{} initialized", this.getClass().getSimpleName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;

        String error = servletRequest.getParameter("error");
        String errorDescription = servletRequest.getParameter("error_description");
        // Both parameters must be non-empty; an "error" without a description falls through to the
        // normal handling.
        if (StringUtils.isNotEmpty(error) && StringUtils.isNotEmpty(errorDescription)) {
            servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                error + ": " + errorDescription);
            return;
        }

        Object skipRedirection = servletRequest.getAttribute("_const_oauth2_skip_redirection_");
        // Ignore redirection when the request had handled by OAuth2AccessTokenAuthFilter.
        if (Utils.parseBoolean(skipRedirection) || this.isRequestUrlExcluded(servletRequest)) {
            logger.debug("Request is ignored");
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpSession session = servletRequest.getSession(false);
        Assertion assertion = (session == null) ? null :
            (Assertion) session.getAttribute("_const_oauth2_assertion_");
        // A request with a code is left to OAuth2AuthProcessingFilter, so the callback itself is
        // never redirected again.
        if (assertion == null && request.getParameter("code") == null) {
            logger.debug("No assertion or authorization code found");
            this.attemptRedirect(servletRequest, servletResponse);
        } else {
            chain.doFilter(servletRequest, servletResponse);
        }
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        this.authorizationEndpoint = Utils.addLeadingSlash(authorizationEndpoint);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setIgnorePattern(String ignorePattern) {
        // A null pattern turns exclusion off; an invalid regex makes init fail with a
        // PatternSyntaxException.
        this.pattern = ignorePattern == null ? null : Pattern.compile(ignorePattern);
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    private void attemptRedirect(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        try {
            // The redirect_uri keeps the full original query string, so after login the user
            // returns to the same URL. The processing filter later strips the added code and state
            // to rebuild the same value.
            URIBuilder uriBuilder = new URIBuilder(getBaseUrl() + authorizationEndpoint)
                .addParameter("client_id", clientId)
                .addParameter("redirect_uri", getFinalRedirectUri(generateRedirectUri(request)))
                .addParameter("response_type", "code")
                .addParameter("state", this.createAndStoreState(request));
            if (StringUtils.isNotEmpty(scope)) {
                uriBuilder.addParameter("scope", scope);
            }
            response.sendRedirect(uriBuilder.build().toString());
        } catch (URISyntaxException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private String createAndStoreState(HttpServletRequest request) {
        // Six characters drawn from letters only, using the shared SecureRandom.
        String randomState = RandomStringUtils.random(6, 0, 0, true, false, null, STATE_RANDOM);
        // getSession() creates a session if none exists, so the state is there when the callback
        // arrives.
        request.getSession().setAttribute("_const_oauth2_state_", randomState);
        return randomState;
    }

    private boolean isRequestUrlExcluded(HttpServletRequest request) {
        if (pattern == null) {
            return false;
        } else {
            StringBuffer urlBuffer = request.getRequestURL();
            if (request.getQueryString() != null) {
                urlBuffer.append("?").append(request.getQueryString());
            }
            String requestUrl = urlBuffer.toString();
            // find() matches anywhere in the full URL including its query string, so a pattern
            // such as "/static/" excludes any URL containing it.
            return pattern.matcher(requestUrl).find();
        }
    }

    private String getBaseUrl() {
        // Only the first configured base URL is used. With none, the endpoint path alone forms the
        // redirect target.
        return baseUrls == null || baseUrls.length == 0 ? "" : baseUrls[0];
    }

    private static String generateRedirectUri(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder(request.getRequestURL().toString());
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return builder.toString();
    }
}
