/*
 * Logs in to Kerberos from a keytab and runs an HTTP SPNEGO handshake against a login URL,
 * returning the cookies the server sets on success. The constructor checks the principal and
 * keytab, fills the Krb5LoginModule options and calls initGSS, which logs a fresh Subject in and
 * obtains a GSSManager under it. doSpnegoSequence builds the URL and service principal, then
 * doSpnegoSequenceInternal re-logs in when a ticket nears expiry, runs exchangeTokens inside
 * Subject.doAs, and retries once after a GSSException. exchangeTokens trades tokens through
 * Authorization and WWW-Authenticate headers, and extractCookies converts the final Set-Cookie
 * headers. initGSS and doSpnegoSequence are synchronized, so the shared Subject and GSSManager are
 * replaced by one thread at a time.
 */
package io.zennenex.guardian.client.impl.auth;

import com.sun.security.auth.module.Krb5LoginModule;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.org.apache.commons.codec.binary.Base64;
import io.zennenex.guardian.org.apache.http.cookie.Cookie;
import io.zennenex.guardian.org.apache.http.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpnegoAuthenticator {

    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    public static final String AUTHORIZATION = "Authorization";
    public static final String NEGOTIATE = "Negotiate";

    /**
     * Built once at class load; getNumericOidInstance turns a GSSException into
     * IllegalArgumentException, which would fail class initialization.
     */
    private final static Oid GSS_KRB5_MECH_OID =
            getNumericOidInstance("1.2.840.113554.1.2.2");
    private final static Oid NT_GSS_KRB5_PRINCIPAL_OID =
            getNumericOidInstance("1.2.840.113554.1.2.2.1");

    private static final String AUTH_HTTP_METHOD = "GET";
    private Subject clientSubject;
    private GSSManager gssManager;
    private final String loginUrl;
    private final String httpPrincipal;

    /**
     * Options and shared state handed to Krb5LoginModule on every login; the same maps are reused
     * each time initGSS runs.
     */
    private final Map<String, String> krb5ConfMap = new HashMap<>();
    private final Map<String, Object> krb5Shared = new HashMap<>();

    private static Logger LOG = LoggerFactory.getLogger(SpnegoAuthenticator.class);

    public SpnegoAuthenticator(String principal, String keytab, String loginUrl, String httpPrincipal)
            throws GuardianClientException {
        // Null, empty and whitespace-only values are all rejected before any login is tried.
        if (principal == null || principal.trim().length() == 0) {
            throw new GuardianClientException(
                    50111, "SPNEGO principal not defined in configuration");
        }
        if (keytab == null || keytab.trim().length() == 0) {
            throw new GuardianClientException(
                    50111, "SPNEGO keytab not defined in configuration");
        }

        // Only existence is checked here; an unreadable keytab surfaces later as a LoginException
        // from initGSS.
        File keytabFile = new File(keytab);
        if (!keytabFile.exists()) {
            throw new GuardianClientException(
                    50111, "Keytab does not exist: " + keytab);
        }
        this.loginUrl = loginUrl;

        this.httpPrincipal = httpPrincipal;

        // useKeyTab makes the login module take the principal's key from the keytab, and storeKey
        // keeps that key in the Subject's private credentials.
        krb5ConfMap.put("storeKey", "true");
        krb5ConfMap.put("useKeyTab", "true");
        krb5ConfMap.put("principal", principal);
        krb5ConfMap.put("keyTab", keytab);
        // Logging in here makes a bad principal or keytab fail at construction rather than on the
        // first request.
        initGSS();
    }

    public String getLoginUrl(){
        return loginUrl;
    }

    private synchronized void initGSS() throws GuardianClientException {
        try {
            // A new Subject each time discards the tickets from any earlier login instead of
            // mixing them with new ones.
            clientSubject = new Subject();
            Krb5LoginModule krb5 = new Krb5LoginModule();
            krb5.initialize(clientSubject, null, krb5Shared, krb5ConfMap);
            krb5.login();
            krb5.commit();
            gssManager = Subject.doAs(clientSubject, new PrivilegedExceptionAction<GSSManager>() {
                public GSSManager run() throws Exception {
                    return GSSManager.getInstance();
                }
            });
        } catch (LoginException | PrivilegedActionException ex) {
            throw new GuardianClientException(
                    50111, ex);
        }
    }

    public synchronized List<Cookie> doSpnegoSequence(String baseUrl) throws GuardianClientException, IOException {
        boolean httpPrincipalSpecified = this.httpPrincipal != null && !this.httpPrincipal.isEmpty();

        URL url = httpPrincipalSpecified ? new URL(baseUrl + loginUrl + "?principal=" +
                URLEncoder.encode(this.httpPrincipal, "UTF-8")) : new URL(baseUrl + loginUrl );
        // Without a configured principal the service name comes from the URL host, e.g. "HTTP/h"
        // for the URL above.
        String servicePrincipal = httpPrincipalSpecified ? this.httpPrincipal : "HTTP/" + url.getHost();

        return doSpnegoSequenceInternal(url, servicePrincipal, true);
    }

    private synchronized List<Cookie> doSpnegoSequenceInternal(final URL url, final String servicePrincipal, boolean canRetry)
            throws GuardianClientException, IOException {
        // Checked before every handshake, so a ticket past 80% of its lifetime is replaced by a
        // fresh login first.
        if (hasTicketsToExpire()) {
            initGSS();
        }

        try {
            return Subject.doAs(clientSubject, new PrivilegedExceptionAction<List<Cookie>>() {

                public List<Cookie> run() throws GSSException, GuardianClientException, IOException {
                    GSSContext gssContext = null;
                    try {
                        GSSName serviceName = gssManager.createName(servicePrincipal,
                                NT_GSS_KRB5_PRINCIPAL_OID);

                        gssContext = gssManager.createContext(serviceName,
                                GSS_KRB5_MECH_OID,
                                null,
                                GSSContext.DEFAULT_LIFETIME);
                        // Asks for credential delegation and mutual authentication; with mutual
                        // auth the loop in exchangeTokens keeps going until the server's reply
                        // token completes the context.
                        gssContext.requestCredDeleg(true);
                        gssContext.requestMutualAuth(true);

                        return exchangeTokens(gssContext, url);
                    } finally {
                        // Disposing in finally frees the context whether the exchange returned or
                        // threw.
                        if (gssContext != null) {
                            gssContext.dispose();
                            gssContext = null;
                        }
                    }
                }
            });
        } catch (PrivilegedActionException pae) {
            Exception ex = pae.getException();

            if (ex instanceof GSSException) {
                // The recursive call passes false, so there are at most two attempts, with a fresh
                // login between them.
                if (canRetry) {
                    LOG.warn("Caught GSSException in doGSS(), will re-initialize subject and retry.", ex);
                    initGSS();
                    return doSpnegoSequenceInternal(url, servicePrincipal, false);
                } else {
                    LOG.error("Caught GSSException in doGSS().", ex);
                    throw new GuardianClientException(
                            50111, ex);
                }
            } else if (ex instanceof IOException) {
                // IOException and GuardianClientException are rethrown as themselves so callers
                // see the original type; anything else is wrapped.
                throw (IOException) ex;
            } else if (ex instanceof GuardianClientException) {
                throw (GuardianClientException) ex;
            } else {
                throw new GuardianClientException(
                        50111, ex);
            }
        }
    }

    protected List<Cookie> exchangeTokens(GSSContext gssContext, URL url) throws GSSException, GuardianClientException,
            IOException {

        // The first initSecContext call takes an empty input token and produces the client's
        // opening token.
        byte[] inToken = new byte[0];
        boolean established = false;

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        try {
            while(!established) {
                // Each round sends any token produced and, while the context is not yet
                // established, reads the server's answer from the same connection as the next
                // input.
                byte[] outToken = gssContext.initSecContext(inToken, 0, inToken.length);
                if (outToken != null) {
                    sendToken(outToken, conn);
                }

                if (!gssContext.isEstablished()) {
                    inToken = readToken(conn);
                } else {
                    established = true;
                }
            }

            // Cookies are taken from the response of the last round, once the context is
            // established.
            return extractCookies(conn);
        } finally {
            try {
                // Closing the input stream quietly releases the connection; failures here, such as
                // an error status, are swallowed.
                conn.getInputStream().close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Returns true if any ticket has used more than 80% of its lifetime: starting at 0h and ending
     * at 10h, a check at 9h gives 0.9 and triggers re-login. No tickets gives false.
     */
    private boolean hasTicketsToExpire() {
        for ( KerberosTicket ticket : clientSubject.getPrivateCredentials(KerberosTicket.class)) {
            long now = System.currentTimeMillis();
            long startTime = ticket.getStartTime().getTime();
            long endTime = ticket.getEndTime().getTime();
            float lifePercent = (float)(now - startTime) / (float) (endTime - startTime);
            if (lifePercent > 0.8F) {
                return true;
            }
        }
        return  false;
    }

    private void sendToken(byte[] outToken, HttpURLConnection conn)
            throws IOException {
        // URL-safe Base64 with no padding or line breaks, sent as "Negotiate <token>".
        String token = Base64.encodeBase64URLSafeString(outToken);
        conn.setRequestMethod(AUTH_HTTP_METHOD);
        conn.setRequestProperty(AUTHORIZATION, NEGOTIATE + " " + token);
        conn.connect();
    }


    protected byte[] readToken(HttpURLConnection conn)
            throws GuardianClientException, IOException {
        int status = conn.getResponseCode();
        // A 200 or 401 must carry a Negotiate challenge; any other status ends the handshake with
        // the status and message in the error.
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            String authHeader = conn.getHeaderField(WWW_AUTHENTICATE);
            if (authHeader == null || !authHeader.trim().startsWith(NEGOTIATE)) {
                throw new GuardianClientException(
                        50111, "WWW_AUTHENTICATE header is incorrect.");
            }
            // Strips the "Negotiate " prefix; for "Negotiate abc" the remaining "abc" is
            // Base64-decoded into the next input token.
            String negotiation = authHeader.trim().substring((NEGOTIATE + " ").length()).trim();
            return Base64.decodeBase64(negotiation);
        } else {
            throw new GuardianClientException(50111,
                    "SPNEGO authentication failed, status: " + status + ", message: " + conn.getResponseMessage());
        }
    }

    private static Oid getNumericOidInstance(String oidName) {
        try {
            return new Oid(oidName);
        } catch (GSSException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Only a 200 response yields cookies; any other status is an authentication failure.
     */
    private static List<Cookie> extractCookies(HttpURLConnection conn)
            throws GuardianClientException, IOException {
        List<Cookie> clientCookies = new ArrayList<Cookie>();
        List<HttpCookie> httpCookies = new ArrayList<HttpCookie>();
        int respCode = conn.getResponseCode();

        if (respCode == HttpURLConnection.HTTP_OK) {
            Map<String, List<String>> headers = conn.getHeaderFields();
            List<String> setCookies = headers.get("Set-Cookie");
            if (setCookies != null) {
                for (String setCookie : setCookies) {
                    // A single Set-Cookie header can hold several cookies, so each header is
                    // parsed into a list.
                    httpCookies.addAll(HttpCookie.parse(setCookie));
                }
            }
            for (HttpCookie httpCookie : httpCookies) {
                BasicClientCookie clientCookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
                // The domain is set to the request host, not to any domain attribute the cookie
                // carried.
                clientCookie.setDomain(conn.getURL().getHost());
                clientCookie.setPath(httpCookie.getPath());
                // A max-age of 3600 becomes an expiry of now plus 3,600,000 ms; a negative max-age
                // leaves no expiry date set.
                if (httpCookie.getMaxAge() >= 0) {
                    clientCookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000L));
                }
                clientCookie.setSecure(httpCookie.getSecure());
                clientCookie.setVersion(httpCookie.getVersion());
                clientCookies.add(clientCookie);
            }
            return clientCookies;
        } else {
            throw new GuardianClientException(50111,
                    "SPNEGO authentication failed, status: " + respCode + ", message: " + conn.getResponseMessage());
        }
    }
}
