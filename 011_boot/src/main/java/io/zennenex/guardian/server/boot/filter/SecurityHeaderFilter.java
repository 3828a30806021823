package io.zennenex.guardian.server.boot.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds X-Frame-Options DENY to every response when the init parameter includeXFrameOptions is
 * "true".
 */
public class SecurityHeaderFilter implements Filter {

    private boolean includeXFrameOptions;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.includeXFrameOptions = Boolean.parseBoolean(filterConfig.getInitParameter("includeXFrameOptions"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Set before the chain runs, so the header is there even when a later filter or the
        // controller commits the response.
        if (includeXFrameOptions) {
            ((HttpServletResponse) response).setHeader("X-Frame-Options", "DENY");
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
