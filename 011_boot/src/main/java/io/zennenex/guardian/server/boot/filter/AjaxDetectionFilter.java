/*
 * Answers 401 to an AJAX request, one whose X-Requested-With header equals XMLHttpRequest, when it
 * has no existing session and its URI does not match the ignore pattern. Every other request
 * continues down the chain.
 */
package io.zennenex.guardian.server.boot.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AjaxDetectionFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AjaxDetectionFilter.class);

    private String ignorePattern;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Null when the init parameter is absent, and then FilterUtil.ignore never matches, so no
        // AJAX URI is exempt.
        this.ignorePattern = filterConfig.getInitParameter("ignorePattern");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        if ("XMLHttpRequest".equals(httpServletRequest.getHeader("X-Requested-With"))) {
            // getSession(false) only looks up an existing session and never creates one, so this
            // call cannot satisfy the check by itself.
            HttpSession session = httpServletRequest.getSession(false);
            if (session == null && !FilterUtil.ignore(httpServletRequest.getRequestURI(), ignorePattern)) {
                LOG.info("The session is invalid and the request is an ajax request, return 401");
                httpServletResponse.sendError(401);
                // Returning here stops the chain from running after the error has been sent.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
