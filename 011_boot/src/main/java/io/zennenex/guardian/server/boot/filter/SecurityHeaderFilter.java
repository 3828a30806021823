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
 * Adds security headers to every response: X-Content-Type-Options and X-XSS-Protection always,
 * X-Frame-Options DENY unless the init parameter includeXFrameOptions is "false".
 */
public class SecurityHeaderFilter implements Filter {

    private boolean includeXFrameOptions = true;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String include = filterConfig.getInitParameter("includeXFrameOptions");
        if (include != null) {
            this.includeXFrameOptions = Boolean.parseBoolean(include.trim());
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // Set before the chain runs, so the headers are there even when a later filter or the
        // controller commits the response.
        httpServletResponse.setHeader("X-Content-Type-Options", "nosniff");
        httpServletResponse.setHeader("X-XSS-Protection", "1; mode=block");
        if (includeXFrameOptions) {
            httpServletResponse.setHeader("X-Frame-Options", "DENY");
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
