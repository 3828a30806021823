/*
 * Wraps requests so later code can see the OAuth2 assertion, unless the
 * "_const_oauth2_skip_wrapping_" attribute parses as true, in which case the request passes on
 * unwrapped. The assertion is looked up in the session when one exists, otherwise on the request,
 * matching where the access-token filter stores it in each mode.
 */
package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.utils.common.web.HttpServletRequestWrapperFilter;
import io.zennenex.guardian.federation.utils.oauth2.common.TokenAssertion;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OAuth2RequestWrapperFilter extends HttpServletRequestWrapperFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        Object skip = request.getAttribute("_const_oauth2_skip_wrapping_");
        if (Utils.parseBoolean(skip)) {
            chain.doFilter(request, response);
        } else {
            super.doFilter(request, response, chain);
        }
    }

    @Override
    protected TokenAssertion retrieveAssertionFromSessionOrRequest(HttpServletRequest request) {
        // getSession(false) avoids creating a session. When a session exists, only its attribute
        // is read, and an assertion stored on the request is not consulted.
        HttpSession session = request.getSession(false);
        return session == null ?
            (TokenAssertion)request.getAttribute("_const_oauth2_assertion_") :
            (TokenAssertion)session.getAttribute("_const_oauth2_assertion_");
    }
}
