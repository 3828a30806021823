/*
 * Passes each request down the chain inside a wrapper that reports application/json;charset=utf-8
 * as the Content-Type header, whatever the client sent. Only the header lookups getHeader,
 * getHeaders and getHeaderNames are overridden; every other accessor of the wrapped request
 * answers as before.
 */
package io.zennenex.guardian.server.boot.filter;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestContentTypeFilter implements Filter {

    private static final String WRAPPED_CONTENT_TYPE = "application/json;charset=utf-8";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(new ContentTypeWrapper((HttpServletRequest) request), response);
    }

    @Override
    public void destroy() {
    }

    private class ContentTypeWrapper extends HttpServletRequestWrapper {

        public ContentTypeWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            // Both Content-Type and contenttype, in any letter case, get the fixed value as their
            // single header value.
            if (isContentType(name)) {
                return Collections.enumeration(Collections.singletonList(WRAPPED_CONTENT_TYPE));
            }
            return super.getHeaders(name);
        }

        @Override
        public String getHeader(String name) {
            if (isContentType(name)) {
                return WRAPPED_CONTENT_TYPE;
            }
            return super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Collections.list copies into a new ArrayList, so adding to it leaves the wrapped
            // request untouched.
            List<String> names = Collections.list(super.getHeaderNames());
            // The name is added unconditionally, so if the client already sent Content-Type, it
            // appears twice in the enumeration.
            names.add("Content-Type");
            return Collections.enumeration(names);
        }

        private boolean isContentType(String name) {
            // A null header name never matches, so it is passed on to the wrapped request.
            return name != null && (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("contenttype"));
        }

    }

}
