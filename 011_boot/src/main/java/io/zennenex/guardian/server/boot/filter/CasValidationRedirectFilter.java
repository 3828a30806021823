/*
 * Removes the artifact parameter from requests that carry it by redirecting to the same URL
 * rebuilt without it. Requests that match the ignore pattern, or that lack the parameter, pass
 * through unchanged. The parameter name comes from the filter init parameters and defaults to
 * ticket, and the ignore pattern is matched against the request URI through FilterUtil.
 */
package io.zennenex.guardian.server.boot.filter;

import io.zennenex.guardian.common.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasValidationRedirectFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(CasValidationRedirectFilter.class);

    private String ignorePattern;
    private String artifactParameterName;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.ignorePattern = filterConfig.getInitParameter("ignorePattern");
        this.artifactParameterName = filterConfig.getInitParameter("artifactParameterName");
        // Only a missing init parameter triggers the default; an empty value is kept as given.
        if (this.artifactParameterName == null) {
            this.artifactParameterName = "ticket";
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        //filter ignore pattern
        if (FilterUtil.ignore(httpServletRequest.getRequestURI(), ignorePattern)) {
            chain.doFilter(request, response);
            return;
        }
        // The servlet parameter map includes form-encoded body parameters as well as the query
        // string, so the body fields of a form POST end up in the redirect query.
        Map<String, String[]> paramMap = httpServletRequest.getParameterMap();
        //filter non-artifact request
        if (!paramMap.containsKey(artifactParameterName)) {
            chain.doFilter(request, response);
            return;
        }
        //redirect to the request url without the artifact parameter
        List<String> paramList = new ArrayList<>();
        // Keys and values are URL-encoded when joined back, and each value of a repeated key becomes
        // its own key=value pair. The map's iteration order sets the new query order. For example,
        // a=1&ticket=X&b=2 becomes a=1&b=2.
        paramMap.forEach((key, value) -> Stream.of(value).forEach(v -> paramList.add(encode(key) + "=" + encode(v))));
        // Matching the encoded name followed by = removes every value of the artifact parameter,
        // repeated ones included. Other keys that merely start with the same text stay, so
        // ticketX=1 survives.
        paramList.removeIf(s -> s.startsWith(encode(artifactParameterName) + "="));
        String newParam = StringUtils.join('&', paramList.toArray());
        // getRequestURL carries no query string, so only the rebuilt parameters are appended, and
        // the question mark is left out when nothing remains. For example, a request with only
        // ticket=X redirects to the bare URL.
        String redirectUrl = httpServletRequest.getRequestURL().append(newParam.isEmpty() ? "" : "?" + newParam).toString();
        LOG.info("CasValidationRedirectFilter find artifactParameterName {} redirect to {}", artifactParameterName, redirectUrl);
        // No chain call follows the redirect, so this request never reaches later filters or its
        // target.
        httpServletResponse.sendRedirect(redirectUrl);
    }

    @Override
    public void destroy() {
    }

    /**
     * The Java platform is required to support UTF-8, so the wrapped exception is not expected in
     * practice.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
