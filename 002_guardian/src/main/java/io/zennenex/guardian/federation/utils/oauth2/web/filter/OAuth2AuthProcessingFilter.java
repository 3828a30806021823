/*
 * Finishes the authorization-code flow on the callback request. When a "code" parameter is
 * present, it requires the "state" saved in the session by the redirection filter to match the
 * request's "state", and removes it so each state works only once. It then exchanges the code for
 * a token at the token endpoint, validates the token against the user-info endpoint, and stores
 * the assertion in the session. It can redirect back to the URL without code and state. Requests
 * without a code pass straight through.
 */
package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.common.util.NamingUtil;
import io.zennenex.guardian.federation.org.apache.commons.lang.StringUtils;
import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.common.AuthException;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2Client;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2ClientBuilder;
import io.zennenex.guardian.federation.utils.oauth2.common.fetcher.OAuth2TokenFetcher;
import io.zennenex.guardian.federation.utils.oauth2.common.validator.OAuth2TokenValidator;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.io.IOException;
import java.util.Objects;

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
public class OAuth2AuthProcessingFilter extends RetargetableOAuth2Filter {

    private String tokenEndpoint;
    private String userInfoEndpoint;

    private String clientId;
    private String clientSecret;
    private String tenant;

    /**
     * When true, a successful login ends with a redirect to the URL without code and state instead
     * of continuing down the chain.
     */
    private boolean redirectAfterValidation = true;
    private boolean removeLocalTenant = true;

    private OAuth2Client oAuth2Client;

    @Override
    public void initInternal(FilterConfig filterConfig) throws ServletException {
        this.setTokenEndpoint(filterConfig.getInitParameter("tokenEndpoint"));
        this.setUserInfoEndpoint(filterConfig.getInitParameter("userInfoEndpoint"));
        this.setClientId(filterConfig.getInitParameter("clientId"));
        this.setClientSecret(filterConfig.getInitParameter("clientSecret"));

        String redirectFromCfg = filterConfig.getInitParameter("redirectAfterValidation");
        if (redirectFromCfg != null) {
            this.setRedirectAfterValidation(Boolean.parseBoolean(redirectFromCfg));
        }
        String removeTenantFromCfg = filterConfig.getInitParameter("removeLocalTenant");
        if (removeTenantFromCfg != null) {
            this.setRemoveLocalTenant(Boolean.parseBoolean(removeTenantFromCfg));
        }
        String tenantFromCfg = filterConfig.getInitParameter("tenant");
        if (StringUtils.isNotEmpty(tenantFromCfg)) {
            this.setTenant(tenantFromCfg);
        } else { // Use tenant from userInfoEndpoint if tenant doesn't be specified explicitly.
            // The tenant defaults to the one named in the user-info endpoint URL when the "tenant"
            // init parameter is empty.
            this.setTenant(NamingUtil.extractTenantNameFromUrl(userInfoEndpoint));
        }

        // Built after all init parameters are read, because the client uses baseUrls, clientId and
        // clientSecret.
        this.createOAuth2Client();
        logger.debug("{} initialized", this.getClass().getSimpleName());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        if (StringUtils.isNotEmpty(request.getParameter("code"))) {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            HttpServletResponse servletResponse = (HttpServletResponse) response;

            boolean withSession = false;
            HttpSession session = servletRequest.getSession(false);
            // A callback with no session or no stored state is rejected with 401, because no
            // authorization request from this filter chain can be tied to it.
            if (session == null || session.getAttribute("_const_oauth2_state_") == null) {
                servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                    "Parameter [state] mismatch.");
                return;
            }
            if (session != null) {
                withSession = true;
                String stateFromSession = (String) session.getAttribute(
                    "_const_oauth2_state_");
                String stateFromParameters = servletRequest.getParameter("state");
                // Objects.equals also covers a missing "state" parameter, which never equals the
                // stored non-null state.
                if (!Objects.equals(stateFromSession, stateFromParameters)) {
                    servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                        "Parameter [state] mismatch.");
                    return;
                }
                // The state is removed before the token exchange, so a replayed callback is
                // rejected even if the exchange below fails.
                session.removeAttribute("_const_oauth2_state_");
            }
            String code = servletRequest.getParameter("code");
            // Stripping code and state from the callback URL gives back the address the
            // redirection filter sent as redirect_uri, which the token endpoint is given again
            // with the code.
            String redirectUri = this.getFinalRedirectUri(generateRedirectUri(servletRequest));
            try {
                OAuth2TokenWrapper tokenWrapper = new OAuth2TokenFetcher(
                    oAuth2Client, tokenEndpoint, code, redirectUri).fetch();
                OAuth2TokenValidator validator =
                    new OAuth2TokenValidator(oAuth2Client, userInfoEndpoint, tokenWrapper);
                this.checkTenantNameRemoval(validator);
                Assertion assertion = validator.validate();
                if (assertion == null || !assertion.isValid()) {
                    servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid_token");
                    return;
                }
                // getSession() creates a session if needed, so the assertion is always stored for
                // later requests and for the redirection filter.
                session = servletRequest.getSession();
                session.setAttribute("_const_oauth2_assertion_", assertion);
                if (withSession && redirectAfterValidation) {
                    logger.debug("Redirecting after successful access token validation");
                    servletResponse.sendRedirect(redirectUri);
                    return;
                }
            } catch (AuthException e) {
                // Fetch or validation errors become a 500 with the exception message; a rejected
                // token gets a 401 instead.
                servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                return;
            }
        }

        chain.doFilter(request, response);
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setOAuth2Client(OAuth2Client oAuth2Client) {
        this.oAuth2Client = oAuth2Client;
    }

    public void setRedirectAfterValidation(boolean redirectAfterValidation) {
        this.redirectAfterValidation = redirectAfterValidation;
    }

    public void setRemoveLocalTenant(boolean removeLocalTenant) {
        this.removeLocalTenant = removeLocalTenant;
    }

    public void createOAuth2Client() {
        this.oAuth2Client = new OAuth2ClientBuilder().baseUrls(baseUrls)
            .clientId(clientId).clientSecret(clientSecret).build();
    }

    private void checkTenantNameRemoval(OAuth2TokenValidator validator) {
        if (removeLocalTenant && (this.tenant != null)) {
            validator.removeNameSuffix("#" + this.tenant, false);
        }
    }

    private static String generateRedirectUri(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();
        if (queryString != null) {
            String[] queries = queryString.split("&");
            boolean firstParam = true;
            for (String query : queries) {
                if (query.startsWith("code=") || query.startsWith("state=")) {
                    continue;
                }
                // The first kept parameter opens with "?" and each later one with "&", so skipped
                // parameters leave no stray separators.
                builder.append(firstParam ? "?" : "&")
                    .append(query);
                if (firstParam) {
                    firstParam = false;
                }
            }
        }
        return builder.toString();
    }
}
