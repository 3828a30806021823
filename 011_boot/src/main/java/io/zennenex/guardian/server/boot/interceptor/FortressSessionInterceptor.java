/*
 * Builds an Apache Fortress session for each request whose URI is not excluded and keeps it in the
 * HTTP session under "FORTRESS_SESSION". The session comes from a CAS assertion, an OAuth2
 * assertion or the container's remote user. preHandle reuses a stored session, but rebuilds it
 * when its recorded update time is older than DelegationAdminEnvironment's modified time, and
 * publishes the user id as the "USER_ID" request attribute. Sessions built from the remote user
 * are flagged temporary, and afterCompletion invalidates them when the request ends.
 */
package io.zennenex.guardian.server.boot.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.entity.CasSession;
import io.zennenex.guardian.core.entity.OAuth2Session;
import io.zennenex.guardian.core.util.FortressUtil;
import io.zennenex.guardian.server.boot.exception.ExceptionMessage;
import io.zennenex.guardian.server.boot.util.DelegationAdminEnvironment;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class FortressSessionInterceptor extends HandlerInterceptorAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(FortressSessionInterceptor.class);
    /**
     * Session attribute set only on remote-user sessions; afterCompletion reads it to decide
     * whether to invalidate.
     */
    private static final String TEMPORARY = "TEMPORARY";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Regular expression matched against the whole request URI; null means no URI is excluded.
     */
    private String ignoreUri;

    public FortressSessionInterceptor(String ignoreUri) {
        this.ignoreUri = ignoreUri;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // getSession(false) keeps excluded URIs from creating a session; a session is created only
        // at the getSession() call for checked URIs.
        HttpSession httpSession = request.getSession(false);
        Session fortressSession;
        if (httpSession == null) {
            fortressSession = null;
        } else {
            fortressSession = (Session) httpSession.getAttribute("FORTRESS_SESSION");
        }

        // For an excluded URI a stored session is still reported as USER_ID, but it is never built
        // or refreshed.
        if (!ignore(request.getRequestURI())) {
            httpSession = request.getSession();
            if (fortressSession == null) {
                if (httpSession.getAttribute("_const_cas_assertion_") != null) {
                    Assertion casAssertion = (Assertion) httpSession.getAttribute("_const_cas_assertion_");
                    if (casAssertion.isValid() && casAssertion.getPrincipal() != null) {
                        fortressSession = createFortressSession(casAssertion.getPrincipal().getName());
                        CasSession casSession = new CasSession(fortressSession);
                        casSession.setPrincipal(casAssertion.getPrincipal());
                        httpSession.setAttribute("FORTRESS_SESSION", casSession);
                        // Long.MIN_VALUE is below any time modify() can set, so once modify() has
                        // run at all, the next request rebuilds this session.
                        httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", Long.MIN_VALUE);
                    }
                } else if (httpSession.getAttribute("_const_oauth2_assertion_") != null) {
                    io.zennenex.guardian.federation.utils.common.Assertion oauth2Assertion = (io.zennenex.guardian.federation.utils.common.Assertion) httpSession.getAttribute("_const_oauth2_assertion_");
                    if (oauth2Assertion.isValid() && oauth2Assertion.getName() != null) {
                        fortressSession = createFortressSession(oauth2Assertion.getName());
                        OAuth2Session oAuth2Session = new OAuth2Session(fortressSession);
                        if (oauth2Assertion.getCredentials() != null)
                            oAuth2Session.setAccessToken(oauth2Assertion.getCredentials().getAuthCredential());
                        httpSession.setAttribute("FORTRESS_SESSION", oAuth2Session);
                        httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", Long.MIN_VALUE);
                    }
                } else {
                    // With no assertion and no remote user, the new session is invalidated and a
                    // 401 JSON error is written; returning false stops the handler.
                    if (!StringUtils.isNotEmpty(request.getRemoteUser())) {
                        httpSession.invalidate();

                        response.setStatus(401);
                        response.setContentType("application/json");
                        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(new ExceptionMessage(401, "Login is required", "")));
                        return false;
                    }
                    fortressSession = createFortressSession(request.getRemoteUser());
                    httpSession.setAttribute("FORTRESS_SESSION", fortressSession);
                    httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", Long.MIN_VALUE);
                    // Flagged so afterCompletion invalidates it, which makes a remote-user session
                    // last one request.
                    httpSession.setAttribute(TEMPORARY, true);
                }
            } else {
                Long updateTime = (Long) httpSession.getAttribute("FORTRESS_SESSION_UPDATE_TIME");
                // A null update time skips the refresh. Example: a session stamped Long.MIN_VALUE,
                // then modify() at time T; on the next request MIN_VALUE < T, so the session is
                // rebuilt and restamped.
                if (updateTime != null && updateTime < DelegationAdminEnvironment.getModifiedTime()) {
                    LOG.info("Delegation admin environment changed, create new fortress session");
                    // Each branch keeps the wrapper type and copies the principal or access token
                    // onto a fresh session for the same user id.
                    if (fortressSession instanceof CasSession) {
                        Session serviceSession = createFortressSession(fortressSession.getUserId());
                        CasSession casSession = new CasSession(serviceSession);
                        casSession.setPrincipal(((CasSession) fortressSession).getPrincipal());
                        httpSession.setAttribute("FORTRESS_SESSION", casSession);
                    } else if (fortressSession instanceof OAuth2Session) {
                        Session serviceSession = createFortressSession(fortressSession.getUserId());
                        OAuth2Session oAuth2Session = new OAuth2Session(serviceSession);
                        oAuth2Session.setAccessToken(((OAuth2Session) fortressSession).getAccessToken());
                        httpSession.setAttribute("FORTRESS_SESSION", oAuth2Session);
                    } else {
                        httpSession.setAttribute("FORTRESS_SESSION", createFortressSession(fortressSession.getUserId()));
                    }
                    // Stamping the current time means only a later modify() with a larger
                    // timestamp triggers another rebuild.
                    httpSession.setAttribute("FORTRESS_SESSION_UPDATE_TIME", System.currentTimeMillis());
                }
            }
        }

        // After a refresh, fortressSession still refers to the replaced object, which carries the
        // same user id; it is null for an excluded URI with no stored session.
        request.setAttribute("USER_ID", fortressSession == null ? null : fortressSession.getUserId());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable Exception e) throws Exception {
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(TEMPORARY) != null && ((Boolean) session.getAttribute(TEMPORARY))) {
            session.invalidate();
        }
    }

    /**
     * Any Throwable from the access manager, Errors included, is wrapped in a ServletException
     * that names the user.
     */
    private Session createFortressSession(String userId) throws ServletException {
        try {
            return FortressUtil.createAccessMgr().createSession(new User(userId), true);
        } catch (Throwable throwable) {
            throw new ServletException(String.format("Failed to create trusted session for user [%s]", userId), throwable);
        }
    }

    /**
     * String.matches requires the pattern to match the entire URI, not just a part of it.
     */
    private boolean ignore(String uri) {
        return ignoreUri != null && uri.matches(ignoreUri);
    }
}
