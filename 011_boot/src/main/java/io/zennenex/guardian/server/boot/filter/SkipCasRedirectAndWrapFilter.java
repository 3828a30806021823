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

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;

/**
 * Keeps a user authenticated before the CAS filters (by SPNEGO or the container) through CAS's
 * request wrapper, which always runs and otherwise replaces the remote user with the principal of
 * a CAS assertion, i.e. with null when there is none. Such a request gets a request-scoped
 * assertion of its remote user; the wrapper reads it when the request has no HTTP session.
 */
public class SkipCasRedirectAndWrapFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String remoteUser = ((HttpServletRequest) request).getRemoteUser();
        if (StringUtils.isNotEmpty(remoteUser)) {
            request.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl(remoteUser));
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
