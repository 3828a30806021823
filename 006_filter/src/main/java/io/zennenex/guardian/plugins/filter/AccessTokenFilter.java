/*
 * Authenticates HTTP requests by a Guardian access token, read from the guardian_access_token
 * parameter or else the Guardian-Access-Token header. init builds one GuardianClient from optional
 * filter init parameters and keeps it for every request. A request without a token goes down the
 * chain untouched. With a token, the client verifies it, and the request is forwarded to its own
 * path inside a wrapper that reports the token owner as remote user and principal. Client errors
 * surface as ServletException.
 */
package io.zennenex.guardian.plugins.filter;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.util.StringUtils;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import com.sun.security.auth.UserPrincipal;

public class AccessTokenFilter implements Filter {
  public static final String GUARDIAN_SERVER_ADDR = "guardianServerAddress";
  public static final String GUARDIAN_SERVER_TLS_ENABLED = "guardianServerTlsEnabled";

  public static final String AUTH_TYPE = "guardian-access-token";

  /**
   * Set once in init; doFilter depends on init having succeeded before any request arrives.
   */
  private GuardianClient client;

  public void init(FilterConfig filterConfig) throws ServletException {
    String address = filterConfig.getInitParameter(GUARDIAN_SERVER_ADDR);
    String tlsEnabled = filterConfig.getInitParameter(GUARDIAN_SERVER_TLS_ENABLED);
    GuardianConfiguration conf = new GuardianConfiguration();
    // A missing or empty init parameter leaves the configuration's own value for that key
    // unchanged.
    if (StringUtils.isNotEmpty(address)) {
      conf.set(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname, address);
    }
    if (StringUtils.isNotEmpty(tlsEnabled)) {
      conf.set(GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.varname, tlsEnabled);
    }
    try {
      this.client = GuardianClientFactory.getInstance(conf);
    } catch (GuardianClientException e) {
      throw new ServletException("Cannot create a guardian client instance");
    }
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws
      IOException, ServletException {
    // The cast assumes an HTTP container; any other request type fails here with
    // ClassCastException.
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    // The parameter takes precedence, so the header is consulted only when the parameter is absent
    // or empty.
    String accessToken = request.getParameter("guardian_access_token");
    if (StringUtils.isEmpty(accessToken)) {
      accessToken = httpRequest.getHeader("Guardian-Access-Token");
    }
    if (StringUtils.isEmpty(accessToken)) {
      chain.doFilter(request, response);
    } else {
      try {
        AccessTokenVo tokenVo = new AccessTokenVo();
        tokenVo.setContent(accessToken);
        // The caller's remote address and this server's local address travel with the token as
        // source and destination patterns for verification.
        tokenVo.setSrcPattern(request.getRemoteAddr());
        tokenVo.setDstPattern(request.getLocalAddr());
        AccessTokenVo resultVo = client.verifyAccessToken(tokenVo);
        final String userId = resultVo.getOwner();
        HttpServletRequestWrapper wrapper = getRequestWrapper(httpRequest, userId);
        wrapper.setAttribute("guardian_access_token", accessToken);
        String queryString = httpRequest.getQueryString();
        // Forward to the same path with the token owner as the authenticated user
        String forwardUrl = httpRequest.getServletPath() == null ? ""
            : httpRequest.getServletPath();
        // Example: servlet path "/api" with path info "/items" gives "/api/items"; a null part
        // counts as empty.
        forwardUrl += httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo();
        // This branch never calls chain.doFilter; the target is reached through the dispatcher
        // with the wrapped request instead.
        request.getRequestDispatcher(forwardUrl).forward(wrapper, response);
      } catch (GuardianClientException e) {
        throw new ServletException(e.getMessage(), e);
      }
    }
  }

  public void destroy() {

  }

  private HttpServletRequestWrapper getRequestWrapper(HttpServletRequest request,
                                                      final String userId) {
    final Principal principal = new UserPrincipal(userId);
    // Only auth type, remote user and principal change; every other call delegates to the original
    // request.
    HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request) {
      @Override
      public String getAuthType() {
        return AUTH_TYPE;
      }

      @Override
      public String getRemoteUser() {
        return userId;
      }

      @Override
      public Principal getUserPrincipal() {
        return principal;
      }
    };
    return wrappedRequest;
  }
}
