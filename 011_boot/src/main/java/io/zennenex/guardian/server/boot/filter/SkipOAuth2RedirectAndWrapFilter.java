package io.zennenex.guardian.server.boot.filter;

import io.zennenex.guardian.common.util.StringUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps a user authenticated before the OAuth2 filters (by SPNEGO, CAS or the container): such a
 * request is marked so that OAuth2RedirectionFilter does not send it to the authorization server
 * and OAuth2RequestWrapperFilter, which always runs, does not replace its remote user.
 */
public class SkipOAuth2RedirectAndWrapFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (StringUtils.isNotEmpty(((HttpServletRequest) request).getRemoteUser())) {
            request.setAttribute("_const_oauth2_skip_redirection_", "true");
            request.setAttribute("_const_oauth2_skip_wrapping_", "true");
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
