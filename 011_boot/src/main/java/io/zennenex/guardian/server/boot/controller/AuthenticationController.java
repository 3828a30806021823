/*
 * Serves REST endpoints for password login, access-token checks, SPNEGO login, logout with an
 * optional CAS or OAuth2 single sign-out redirect, current-session lookup and the list of
 * supported authentication types. The constructor reads the enable flags and logout URLs once from
 * the Spring Environment and adds entries to the static supported-types list that getAuthInfo
 * returns. Each login handler gets a Fortress Session from UserManager; login and loginSpnego also
 * store it in the HTTP session under FORTRESS_SESSION, together with CAS and OAuth2 assertion
 * objects for the user. The private of methods turn a Session into the SessionEntity response, and
 * can also look up the user's groups through a privileged GroupMgr.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.core.manager.AccessTokenManager;
import io.zennenex.guardian.core.manager.UserManager;
import io.zennenex.guardian.core.util.FortressUtil;
import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.utils.oauth2.common.TokenAssertion;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2Configuration;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationFactory;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.entity.request.LoginRequestEntity;
import io.zennenex.guardian.server.boot.entity.response.SessionEntity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.Warning;
import org.apache.http.client.utils.URIBuilder;
import org.jasig.cas.client.validation.AssertionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping(value = "/api/v1")
@Api(tags = {"login"}, description = "Authentication")
public class AuthenticationController {
  private static final Logger LOG = LoggerFactory.getLogger(AuthenticationController.class);

  private Environment env;
  private boolean accessTokenEnabled;
  // False whenever OAuth2 is enabled, even if the CAS property is true, so at most one of
  // casEnabled and oauth2Enabled holds.
  private boolean casEnabled;
  private boolean oauth2Enabled;
  private boolean spnegoEnabled;
  // Set only when casEnabled is true; otherwise it stays null and logoutCas never reads it.
  private String casLogout;
  // oauth2Logout and clientId are set only when oauth2Enabled is true, and only the OAuth2 branch
  // of logoutCas uses them.
  private String oauth2Logout;
  private String clientId;
  private UserManager userManager;
  private GroupMgr groupMgr;
  private AccessTokenManager accessTokenManager;

  @Autowired
  public AuthenticationController(Environment env, UserManager userManager,
      AccessTokenManager accessTokenManager) throws GuardianException {
    this.env = env;
    this.userManager = userManager;
    this.accessTokenManager = accessTokenManager;
    // Privileged group manager, used only by of(Session, boolean) to find the groups of the
    // logged-in user.
    this.groupMgr = FortressUtil.createPrivilegedGroupMgr();

    this.accessTokenEnabled = Boolean.valueOf(env.getProperty(
        GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_AUTHENTICATION_ENABLED.varname,
        GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_AUTHENTICATION_ENABLED.defaultVal));
    this.oauth2Enabled = Boolean.valueOf(env.getProperty(
        GuardianVars.GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED.varname,
        GuardianVars.GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED.defaultVal));
    // OAuth2 takes precedence: CAS is forced off when OAuth2 is on, whatever the CAS property
    // says.
    this.casEnabled = !oauth2Enabled && Boolean.valueOf(env.getProperty(
        GuardianVars.GUARDIAN_SERVER_CAS_AUTHENTICATION_ENABLED.varname,
        GuardianVars.GUARDIAN_SERVER_CAS_AUTHENTICATION_ENABLED.defaultVal));
    // A non-empty SPNEGO filter class property turns SPNEGO on; an empty value means it is off.
    this.spnegoEnabled = !env.getProperty(
        GuardianVars.GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS.varname,
        GuardianVars.GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS.defaultVal).isEmpty();

    if (oauth2Enabled) {
      OAuth2Configuration oauth2Conf = OAuth2ConfigurationFactory.getConf();
      // External base URLs take precedence, and the internal server base URLs are the fallback;
      // only the first entry is used below.
      String[] baseUrls =
          oauth2Conf.get(OAuth2ConfigurationProp.SERVER_EXTERNAL_BASE_URLS);
      if (baseUrls == null) {
        baseUrls = oauth2Conf.get(OAuth2ConfigurationProp.SERVER_BASE_URLS);
      }
      clientId = oauth2Conf.get(OAuth2ConfigurationProp.CLIENT_ID);
      // The logout address is the first base URL followed by the logout endpoint path, joined
      // through Utils.addLeadingSlash.
      oauth2Logout = baseUrls[0] + Utils.addLeadingSlash(
          oauth2Conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_LOGOUT));
    }
    if (casEnabled) {
      // The redirect target is the configured CAS server prefix with /logout appended, so a prefix
      // P gives P/logout.
      casLogout = env.getProperty(GuardianVars.GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX.varname)
          + "/logout";
    }
    // AUTH_INFO and its list are static and shared by all instances; whatever is added here is
    // exactly what /auth-info reports.
    List<String> authTypes = AUTH_INFO.get("supported_types");
    // Form-based login is always advertised; the other types depend on the flags read above.
    authTypes.add("FORM-BASED");
    if (accessTokenEnabled) {
      authTypes.add("GUARDIAN-ACCESS-TOKEN");
    }
    // OAuth2 is also advertised under the CAS type name; there is no separate OAuth2 entry.
    if (oauth2Enabled || casEnabled) {
      authTypes.add("CAS");
    }
    if (spnegoEnabled) {
      authTypes.add("SPNEGO");
    }
  }

  @PostMapping(value = "/login")
  @ApiOperation("Login Guardian service")
  @Auditable(field = AuditField.USER, requestClass = "LoginRequest", level = AuditLevel.LOGIN,
      operationFormat = "login user: [%s]")
  public SessionEntity login(HttpServletRequest request,
      @RequestBody LoginRequestEntity loginRequestEntity) throws GuardianException {
    // The three-argument UserManager.login overload is used only when the request carries an
    // IsSystem value; null selects the two-argument form.
    Session session = loginRequestEntity.getIsSystem() == null
        ? userManager.login(loginRequestEntity.getUsername(), loginRequestEntity.getPassword())
        : userManager.login(loginRequestEntity.getUsername(), loginRequestEntity.getPassword(),
            loginRequestEntity.getIsSystem());
    // Makes the submitted username available as a request attribute for later processing of this
    // same request.
    request.setAttribute("USER_ID", loginRequestEntity.getUsername());

    HttpSession httpSession = request.getSession();
    httpSession.setAttribute("FORTRESS_SESSION", session);
    // Long.MIN_VALUE is below any real epoch timestamp, so any later update time compares as
    // newer.
    httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", Long.MIN_VALUE);
    // Puts both a CAS and an OAuth2 assertion for the user into the HTTP session, so the session
    // carries an assertion under each key after a form login.
    httpSession.setAttribute("_const_cas_assertion_", new AssertionImpl(session.getUserId()));
    httpSession.setAttribute("_const_oauth2_assertion_",
        new TokenAssertion(session.getUserId(), null, null));

    // Passing true includes the user's groups in the response; see of(Session, boolean).
    return of(session, true);
  }

  @PostMapping(value = "/authenticate")
  @ApiOperation("Authenticate with Guardian account")
  @Auditable(field = AuditField.USER, requestClass = "AuthenticateRequest",
      level = AuditLevel.LOGIN, operationFormat = "authenticate user: [%s]")
  public SessionEntity authenticate(HttpServletRequest request,
      @RequestBody LoginRequestEntity loginRequestEntity) throws GuardianException {
    // Checks credentials exactly like login but never touches the HTTP session, so the caller only
    // gets the session description back.
    Session session = loginRequestEntity.getIsSystem() == null
        ? userManager.login(loginRequestEntity.getUsername(), loginRequestEntity.getPassword())
        : userManager.login(loginRequestEntity.getUsername(), loginRequestEntity.getPassword(),
            loginRequestEntity.getIsSystem());
    request.setAttribute("USER_ID", loginRequestEntity.getUsername());

    return of(session, true);
  }

  @PostMapping(value = "/verifyAccessToken")
  @ApiOperation("Verify access token")
  @Auditable(field = AuditField.ACCESS_TOKEN, requestClass = "VerifyAccessTokenRequest",
      level = AuditLevel.LOGIN, operationFormat = "verify AccessToken: [%s]")
  public AccessTokenVo verifyAccessToken(@RequestBody AccessTokenVo accessTokenVo)
      throws GuardianException {
    AccessTokenVo tokenVo = accessTokenManager.verifyAccessToken(null, accessTokenVo);
    if (tokenVo != null) {
      // Blanks the hidden field so it is not sent back to the caller; a null verification result
      // is returned as is.
      tokenVo.setHidden(null);
    }
    return tokenVo;
  }

  @GetMapping(value = "/login/spnego")
  @ApiIgnore
  @Auditable(field = AuditField.USER, requestClass = "LoginSpnegoRequest",
      level = AuditLevel.LOGIN, operationFormat = "login spnego")
  public SessionEntity loginSpnego(HttpServletRequest request, HttpServletResponse response)
      throws GuardianException {
    // With SPNEGO off, the endpoint answers 404 with an empty body.
    if (spnegoEnabled) {
      // getRemoteUser returns the name of the user authenticated for this request, or null if
      // there is none.
      String username = request.getRemoteUser();
      Session session = userManager.loginSpnego(username);
      request.setAttribute("USER_ID", username);
      HttpSession httpSession = request.getSession();
      httpSession.setAttribute("FORTRESS_SESSION", session);
      httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", Long.MIN_VALUE);
      httpSession.setAttribute("_const_cas_assertion_",
          new AssertionImpl(session.getUserId()));
      httpSession.setAttribute("_const_oauth2_assertion_",
          new TokenAssertion(session.getUserId(), null, null));
      // Uses the one-argument of, so SPNEGO logins get no group lookup and groups stays null.
      return of(session);
    }
    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    return null;
  }

  @PostMapping(value = "/logout")
  @ApiOperation("Logout from Guardian Service")
  @Auditable(field = AuditField.USER, requestClass = "LogoutRequest",
      level = AuditLevel.LOGIN, operationFormat = "logout")
  public void logout(HttpServletRequest request, HttpServletResponse response) {
    // Only clears the local session and cookie; unlike logoutCas, it sends no redirect.
    invalidateSession(request, response);
  }

  @GetMapping(value = "/logoutCAS")
  @ApiOperation("Logout CAS SSO")
  @Auditable(field = AuditField.USER, requestClass = "LogoutCasRequest",
      level = AuditLevel.LOGIN, operationFormat = "logout cas")
  public void logoutCas(HttpServletRequest request, HttpServletResponse response) {
    invalidateSession(request, response);
    // Because casEnabled excludes oauth2Enabled, at most one of the two redirect branches below
    // runs.
    if (casEnabled) {
      response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      response.setHeader("Location", casLogout);
    }
    if (oauth2Enabled) {
      String redirectUri = oauth2Logout;
      try {
        String redirectBackUri = new StringBuilder(request.getScheme())
            .append("://").append(request.getServerName()).append(buildPortPart(request))
            .append(request.getContextPath()).toString();
        // Appends client_id and the URL-encoded redirect_uri as query parameters to the OAuth2
        // logout address.
        redirectUri = new URIBuilder(oauth2Logout)
            .addParameter("client_id", clientId)
            .addParameter("redirect_uri", redirectBackUri)
            .build().toString();
      } catch (URISyntaxException e) {
        // If the URI cannot be built, redirectUri keeps the bare oauth2Logout value and the
        // redirect still happens without parameters.
        LOG.error("Failed to build uri", e);
      }
      response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      response.setHeader("Location", redirectUri);
    }
  }

  @GetMapping(value = "/sessions/current")
  @ApiIgnore
  @Auditable(field = AuditField.USER, requestClass = "CurrentSessionRequest",
      level = AuditLevel.READ, operationFormat = "get current session")
  public SessionEntity getCurrentSession(HttpServletRequest request) {
    // getSession(false) reads an existing session without creating one; no session gives a null
    // body, and a session without FORTRESS_SESSION also gives null through of.
    HttpSession session = request.getSession(false);
    return session == null
        ? null : of((Session) session.getAttribute("FORTRESS_SESSION"));
  }

  @GetMapping(value = "/auth-info")
  @ApiOperation("Return the authentication information")
  public Map<String, List<String>> getAuthInfo() {
    // Returns the shared static map itself, including its list that the constructor filled.
    return AUTH_INFO;
  }

  // Invalidates the server-side session if there is one, then always sends an expired cookie with
  // the configured session cookie name and path, defaulting to GUARDIAN_SESSIONID and /, so the
  // browser drops it.
  private void invalidateSession(HttpServletRequest request, HttpServletResponse response) {
    HttpSession httpSession = request.getSession(false);
    if (httpSession != null) {
      httpSession.invalidate();
    }

    Cookie cookie = new Cookie(
        env.getProperty("server.servlet.session.cookie.name", "GUARDIAN_SESSIONID"), null);
    // A max age of 0 tells the browser to delete the cookie at once.
    cookie.setMaxAge(0);
    cookie.setPath(env.getProperty("server.servlet.session.cookie.path", "/"));
    response.addCookie(cookie);
  }

  private SessionEntity of(Session session) {
    return of(session, false);
  }

  // Returns null for a null session or one without a user; a failed group lookup is only logged,
  // groups stays null, and the entity is still built.
  private SessionEntity of(Session session, boolean includeGroups) {
    if (session == null || session.getUser() == null) {
      return null;
    }
    List<Group> groups = null;
    if (includeGroups) {
      try {
        groups = groupMgr.find(session.getUser());
      } catch (org.apache.directory.fortress.core.SecurityException e) {
        // 1005: the user does not exist
        if (e.getErrorId() == ErrorCodes.USER_NOT_FOUND) {
          LOG.warn("Searching groups of a non-existing user {}", session.getUser().getUserId());
        } else {
          LOG.error("Error happens during searching groups due to: ", e);
          LOG.error("Caused by: ", e.getCause());
        }
      }
      if (CollectionUtils.isNotEmpty(groups)) {
        // Replaces each group with a new Group that carries only the name, so other group
        // attributes are not put into the response.
        groups = groups.stream().map(g -> new Group(g.getName())).collect(Collectors.toList());
      }
    }
    List<Warning> warnings = session.getWarnings();
    // A null warnings list is treated as empty, so both fields below fall back to -1.
    List<Integer> warningIds = warnings == null
        ? Collections.emptyList()
        : warnings.stream().map(Warning::getId).collect(Collectors.toList());
    SessionEntity sessionEntity = new SessionEntity();
    sessionEntity.setUser(session.getUserId());
    sessionEntity.setSessionId(session.getSessionId());
    sessionEntity.setLastAccess(session.getLastAccess());
    // warning 11: password will expire, warning 12: grace logins in use
    sessionEntity.setExpirationSeconds(warningIds.contains(Integer.valueOf(11))
        ? session.getExpirationSeconds() : -1);
    sessionEntity.setGraceLoginTimes(warningIds.contains(Integer.valueOf(12))
        ? session.getGraceLogins() : -1);
    sessionEntity.setAuthenticated(session.isAuthenticated());
    sessionEntity.setMessage(session.getMsg());
    sessionEntity.setGroups(groups);
    sessionEntity.setRoles(session.getRoles());
    sessionEntity.setAdminRoles(session.getAdminRoles());
    return sessionEntity;
  }

  // Leaves out default ports: http on 80 or https on 443 gives "", while https on 8443 gives
  // ":8443".
  private static String buildPortPart(HttpServletRequest request) {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    return (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))
        ? "" : ":" + port;
  }

  // singletonMap fixes the single key, but the ArrayList value can still change, which lets the
  // constructor add supported types to it.
  private static final Map<String, List<String>> AUTH_INFO =
      Collections.singletonMap("supported_types", new ArrayList<>());
}
