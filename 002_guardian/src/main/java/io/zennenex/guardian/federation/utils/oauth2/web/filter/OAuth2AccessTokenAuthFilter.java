/*
 * Authenticates requests that carry a bearer access token. At init the endpoint, client id and
 * secret come from init parameters or, if any is missing, from the shared OAuth2 configuration.
 * The tenant is then resolved and the OAuth2 client is built. For each request with a token, a
 * validator checks it against the user-info endpoint. A valid assertion is stored in the session,
 * or on the request together with a marker that tells the redirection filter to skip the request.
 * Requests without a token pass on untouched.
 */
package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.common.util.NamingUtil;
import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.org.apache.commons.lang.StringUtils;
import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.common.AuthException;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2Client;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2ClientBuilder;
import io.zennenex.guardian.federation.utils.oauth2.common.extractor.BearerTokenExtractor;
import io.zennenex.guardian.federation.utils.oauth2.common.validator.OAuth2TokenCacheableValidator;
import io.zennenex.guardian.federation.utils.oauth2.common.validator.OAuth2TokenValidator;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2Configuration;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationFactory;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OAuth2AccessTokenAuthFilter extends AbstractOAuth2Filter {

    private OAuth2Client oAuth2Client;

    private String userInfoEndpoint;
    private String clientId;
    private String clientSecret;
    private String tenant;

    /**
     * When true, the "#" plus tenant suffix is stripped from validated names; the
     * "removeLocalTenant" init parameter can turn it off.
     */
    private boolean removeLocalTenant = true;
    /**
     * Chooses between keeping the assertion in the HTTP session and keeping it only on the current
     * request with a cacheable validator; the "useSession" init parameter can change it.
     */
    private boolean useSession = true;

    @Override
    public void initInternal(FilterConfig filterConfig) throws ServletException {
        setUserInfoEndpoint(filterConfig.getInitParameter("userInfoEndpoint"));
        setClientId(filterConfig.getInitParameter("clientId"));
        setClientSecret(filterConfig.getInitParameter("clientSecret"));

        // If any of the four values is missing, all four are reloaded from the OAuth2
        // configuration, which replaces any that init parameters did supply.
        if (getBaseUrls() == null ||
            StringUtils.isEmpty(userInfoEndpoint) ||
            StringUtils.isEmpty(clientId) ||
            StringUtils.isEmpty(clientSecret)) {
            this.initFilterFromOAuth2Conf();
        }

        String removeTenantFromCfg = filterConfig.getInitParameter("removeLocalTenant");
        if (removeTenantFromCfg != null) {
            this.setRemoveLocalTenant(Boolean.parseBoolean(removeTenantFromCfg));
        }
        String tenantFromCfg = filterConfig.getInitParameter("tenant");
        if (StringUtils.isNotEmpty(tenantFromCfg)) {
            this.setTenant(tenantFromCfg);
        } else { // Use tenant from userInfoEndpoint if tenant doesn't be specified explicitly.
            // This runs after the configuration fallback, so the tenant is taken from whichever
            // user-info endpoint is finally in effect.
            this.setTenant(NamingUtil.extractTenantNameFromUrl(userInfoEndpoint));
        }
        String useSessionFromCfg = filterConfig.getInitParameter("useSession");
        if (useSessionFromCfg != null) {
            this.setUseSession(Boolean.parseBoolean(useSessionFromCfg));
        }

        // The client is built last because it needs baseUrls, clientId and clientSecret to be
        // final.
        this.createOAuth2Client();
        logger.debug("{} initialized", this.getClass().getSimpleName());
    }

    /**
     * Requests without a bearer token go down the chain unauthenticated. Later filters, such as
     * the redirection filter, then decide what to do with them.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;

        String accessToken = BearerTokenExtractor.extract(servletRequest);
        if (StringUtils.isNotEmpty(accessToken)) {
            OAuth2TokenWrapper tokenWrapper = new OAuth2TokenWrapper(accessToken);
            // Session mode uses the plain validator. Stateless mode uses the cacheable one, since
            // no session keeps the result between requests.
            OAuth2TokenValidator validator = useSession ?
                new OAuth2TokenValidator(oAuth2Client, userInfoEndpoint, tokenWrapper) :
                new OAuth2TokenCacheableValidator(oAuth2Client, userInfoEndpoint, tokenWrapper);
            this.checkTenantNameRemoval(validator);
            try {
                Assertion assertion = validator.validate();
                // A null or invalid assertion ends the request with 401 "invalid_token", and the
                // chain is not called.
                if (assertion == null || !assertion.isValid()) {
                    servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid_token");
                    return;
                }
                if (useSession) {
                    HttpSession session = servletRequest.getSession();
                    session.setAttribute("_const_oauth2_assertion_", assertion);
                } else {
                    // In stateless mode the assertion lives only for this request, which is where
                    // OAuth2RequestWrapperFilter looks when no session exists.
                    servletRequest.setAttribute("_const_oauth2_assertion_", assertion);
                    // Mark the request so that the redirection filter skips it
                    servletRequest.setAttribute("_const_oauth2_skip_redirection_", "true");
                }
            } catch (AuthException e) {
                // Failures while validating become a 500 carrying the exception message, unlike a
                // rejected token, which gets a 401.
                servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                return;
            }
        }

        chain.doFilter(request, response);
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

    public void setRemoveLocalTenant(boolean removeLocalTenant) {
        this.removeLocalTenant = removeLocalTenant;
    }

    public void setUseSession(boolean useSession) {
        this.useSession = useSession;
    }

    /**
     * Replaces any client set through setOAuth2Client, so an injected client must be set after
     * this call.
     */
    public void createOAuth2Client() {
        this.oAuth2Client = new OAuth2ClientBuilder().baseUrls(baseUrls)
                .clientId(clientId).clientSecret(clientSecret).build();
    }

    /**
     * For tenant "acme" the suffix passed to the validator is "#acme". Nothing is removed when
     * removal is off or no tenant was resolved.
     */
    private void checkTenantNameRemoval(OAuth2TokenValidator validator) {
        if (removeLocalTenant && (this.tenant != null)) {
            validator.removeNameSuffix("#" + this.tenant, false);
        }
    }

    /**
     * Fills baseUrls, the user-info endpoint, client id and client secret from the configuration
     * after checking its essential client properties. Any failure, including a cast error, is
     * wrapped in a ServletException so that filter init fails.
     */
    private void initFilterFromOAuth2Conf() throws ServletException {
        try {
            OAuth2Configuration oAuth2Configuration = OAuth2ConfigurationFactory.getConf();
            oAuth2Configuration.checkEssentialConf(OAuth2Configuration.RPC_CLIENT_ESSENTIAL_PROPS);
            this.setBaseUrls(Utils.combineUrls(
                (String[]) oAuth2Configuration.get(OAuth2ConfigurationProp.SERVER_BASE_URLS)));
            this.setUserInfoEndpoint((String) oAuth2Configuration.get(
                OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION));
            this.setClientId((String) oAuth2Configuration.get(OAuth2ConfigurationProp.CLIENT_ID));
            this.setClientSecret((String) oAuth2Configuration.get(OAuth2ConfigurationProp.CLIENT_SECRET));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
