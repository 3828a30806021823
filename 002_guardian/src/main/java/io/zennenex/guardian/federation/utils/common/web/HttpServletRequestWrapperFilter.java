/*
 * Wraps every request passing through the filter so that the servlet principal and remote user
 * come from an Assertion that a subclass supplies. doFilter casts the request to
 * HttpServletRequest, so a non-HTTP request fails with ClassCastException. It then asks
 * retrieveAssertionFromSessionOrRequest for the assertion and passes the wrapped request down the
 * chain. The filter holds no state of its own between requests.
 */
package io.zennenex.guardian.federation.utils.common.web;

import io.zennenex.guardian.federation.utils.common.Assertion;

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

public abstract class HttpServletRequestWrapperFilter implements Filter {

  public void init(FilterConfig filterConfig) throws ServletException {
    // nothing to configure
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                       FilterChain filterChain)
          throws IOException, ServletException {
    final HttpServletRequest request = (HttpServletRequest) servletRequest;

    // A null assertion is allowed here; the wrapper then reports no principal and no remote user.
    final Assertion assertion = this.retrieveAssertionFromSessionOrRequest(request);
    filterChain.doFilter(new HttpServletRequestAssertionWrapper(request, assertion), servletResponse);
  }

  public void destroy() {
    // nothing to destroy
  }

  /**
   * Subclasses decide where the assertion comes from; returning null makes the request look
   * unauthenticated downstream.
   */
  protected abstract Assertion retrieveAssertionFromSessionOrRequest(final HttpServletRequest request);

  /**
   * Inner non-static class, so each wrapper holds a reference to its enclosing filter instance.
   */
  public class HttpServletRequestAssertionWrapper extends HttpServletRequestWrapper {

    /**
     * The assertion to wrap the request.
     */
    private final Assertion assertion;

    /**
     * Constructs a new wrapped request around the original {@link javax.servlet.http.HttpServletRequest}.
     *
     * @param request The original request.
     */
    protected HttpServletRequestAssertionWrapper(final HttpServletRequest request,
                                                 final Assertion assertion) {
      super(request);
      this.assertion = assertion;
    }

    public Principal getUserPrincipal() {
      return this.assertion;
    }

    public String getRemoteUser() {
      // Null-checked so that an unauthenticated request yields null rather than a
      // NullPointerException.
      return this.assertion == null ? null : this.assertion.getName();
    }
  }
}
