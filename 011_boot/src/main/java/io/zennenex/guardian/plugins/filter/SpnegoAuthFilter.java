/*
 * Logs in once at init from the keytab and keeps the resulting Subject. For each request it
 * decodes the Negotiate token and accepts it as that Subject through a fresh GSS context. Any
 * failure gets a 401 challenge; success passes a wrapped request down the chain. No context
 * survives between requests, so each token is judged in a single round.
 */
package io.zennenex.guardian.plugins.filter;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.security.auth.UserPrincipal;

/**
 * SPNEGO (HTTP Negotiate) authentication: accepts a Kerberos ticket for any service principal of
 * the keytab named by the init parameter "keytab" (e.g. HTTP/host@REALM) and passes the request on
 * with the client principal, without its realm, as the remote user. A request without a valid
 * token gets 401 with "WWW-Authenticate: Negotiate".
 */
public class SpnegoAuthFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(SpnegoAuthFilter.class);
  private static final String NEGOTIATE = "Negotiate";

  /**
   * Set once by init and only read afterwards. It holds the keytab keys that acceptSecContext
   * needs, so every acceptance runs inside Subject.doAs with it.
   */
  private Subject serverSubject;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    final String keytab = filterConfig.getInitParameter("keytab");
    Configuration jaas = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        // A principal of * together with isInitiator false makes Krb5LoginModule load the keys of
        // every principal in the keytab, so one filter can answer for several service names.
        options.put("principal", "*");
        // storeKey keeps the keys in the Subject, where the acceptor looks them up. doNotPrompt
        // matches the null callback handler passed to the LoginContext.
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "false");
        return new AppConfigurationEntry[] {new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
      }
    };
    try {
      LoginContext loginContext = new LoginContext("SpnegoAuthFilter", new Subject(), null, jaas);
      loginContext.login();
      serverSubject = loginContext.getSubject();
    } catch (LoginException e) {
      // A failed login fails filter initialization, so the container does not put the filter into
      // service.
      throw new ServletException("Cannot log in with the SPNEGO keytab " + keytab, e);
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    String authorization = httpRequest.getHeader("Authorization");
    // The prefix check is case-sensitive and requires the trailing space, so a header of just
    // Negotiate is challenged too.
    if (authorization == null || !authorization.startsWith(NEGOTIATE + " ")) {
      httpResponse.setHeader("WWW-Authenticate", NEGOTIATE);
      httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    final byte[] token;
    try {
      // Everything after the scheme and its space, trimmed, must be standard Base64. A malformed
      // value gets the same 401 challenge.
      token = Base64.getDecoder().decode(authorization.substring(NEGOTIATE.length() + 1).trim());
    } catch (IllegalArgumentException e) {
      LOG.info("SPNEGO authentication failed", e);
      httpResponse.setHeader("WWW-Authenticate", NEGOTIATE);
      httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    String clientName;
    byte[] outToken;
    try {
      Object[] result = Subject.doAs(serverSubject, (PrivilegedExceptionAction<Object[]>) () -> {
        GSSManager manager = GSSManager.getInstance();
        // A null name selects the default acceptor credential, here any key the login stored. The
        // two OIDs are SPNEGO and Kerberos 5, so both a wrapped SPNEGO token and a raw Kerberos
        // token are accepted.
        GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
            new Oid[] {new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2")},
            GSSCredential.ACCEPT_ONLY);
        GSSContext context = manager.createContext(credential);
        try {
          byte[] out = context.acceptSecContext(token, 0, token.length);
          // One round suffices for Kerberos; an unfinished context has no client name yet.
          return new Object[] {context.isEstablished() ? context.getSrcName().toString() : null, out};
        } finally {
          context.dispose();
        }
      });
      // The lambda returns the client name and the reply token as a two-element array because doAs
      // yields a single value.
      clientName = (String) result[0];
      outToken = (byte[]) result[1];
    } catch (Exception e) {
      // Any GSS or doAs failure ends as a logged 401 challenge rather than a server error.
      LOG.info("SPNEGO authentication failed", e);
      httpResponse.setHeader("WWW-Authenticate", NEGOTIATE);
      httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // A reply token goes back in the header even when the request is rejected just below.
    if (outToken != null && outToken.length > 0) {
      httpResponse.setHeader("WWW-Authenticate",
          NEGOTIATE + " " + Base64.getEncoder().encodeToString(outToken));
    }
    if (clientName == null) {
      // Reached when the context would need another round, which this filter never continues.
      httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // alice@REALM -> alice, guardian/guardian@REALM -> guardian/guardian: user ids carry no realm
    final String userId = clientName.split("@")[0];
    // Only the identity accessors are overridden; every other request method, and the response,
    // pass through unchanged.
    chain.doFilter(new HttpServletRequestWrapper(httpRequest) {
      @Override
      public String getRemoteUser() {
        return userId;
      }

      @Override
      public java.security.Principal getUserPrincipal() {
        return new UserPrincipal(userId);
      }

      @Override
      public String getAuthType() {
        return "SPNEGO";
      }
    }, response);
  }

  @Override
  public void destroy() {
  }
}
