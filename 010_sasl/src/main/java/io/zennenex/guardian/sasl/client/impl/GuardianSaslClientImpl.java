/*
 * Drives the client side of a protobuf-framed SASL handshake, then wraps or unwraps payload bytes
 * with whatever protection was negotiated. The caller feeds each received message to handshake,
 * sends back any non-null result, and stops once isComplete is true. The first call sends
 * NEGOTIATE, and the server's offer then picks an auth method. Challenges are answered by a JDK
 * SaslClient built only for Kerberos, and SUCCESS decides whether wrapping is used. Kerberos work
 * runs as the real user captured when that client is created. Before each challenge the login's
 * TGT may be renewed from keytab or ticket cache once a configured fraction of its lifetime has
 * passed.
 */
package io.zennenex.guardian.sasl.client.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.protobuf.SaslMessageProtos;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianSaslClientImpl implements GuardianSaslClient {

    private static final Logger LOG = LoggerFactory.getLogger(GuardianSaslClientImpl.class);

    /**
     * Preference order used by sort: configured methods are rearranged to follow it, whatever
     * order the configuration lists them in.
     */
    private static final AuthMethod[] AUTH_METHODS_SORTED = new AuthMethod[]{
            AuthMethod.TOKEN, AuthMethod.PLAIN, AuthMethod.KERBEROS, AuthMethod.SIMPLE};

    SaslConfiguration conf;
    SaslMessageProtos.SaslMessage negotiateRequest;
    List<AuthMethod> authMethods;
    AuthMethod authMethod;

    /**
     * Set by the first handshake call, so that call's message bytes are ignored and every later
     * call is parsed as a server message.
     */
    boolean sentNegotiate;
    boolean isComplete;
    /**
     * Decided once when SUCCESS arrives; until then wrap and unwrap only copy the requested range.
     */
    boolean isWrap;
    boolean allowFallbackToSimple;
    String effectiveUser;
    String authenticatedUser;

    /**
     * Built only in the KERBEROS branch of createSaslClient and stays null for other methods,
     * which is why dispose and useWrap check for null.
     */
    SaslClient saslClient;
    HashMap<String, String> saslProps;
    /**
     * The real user behind a proxy login, or the current user itself; set during Kerberos client
     * creation and used as the identity for evaluating challenges.
     */
    UserGroupInformation realUgi;
    float percentageToRenew;
    /**
     * Earliest time in milliseconds at which checkAndRenewTGT looks at the TGT again; it starts at
     * zero, so the first check always runs.
     */
    private volatile long nextCheckTime; //timestamp

    public GuardianSaslClientImpl(SaslConfiguration conf) {
        this.conf = conf;
        this.negotiateRequest = SaslMessageProtos.SaslMessage.newBuilder().setState(SaslMessageProtos.SaslMessage.SaslState.NEGOTIATE).build();
        authMethods = sort(conf.getAuthMethods());
        // Listing SIMPLE among the methods is enough to allow falling back to it, even when the
        // configuration flag is off.
        allowFallbackToSimple = conf.isAllowFallbackToSimple() || authMethods.contains(AuthMethod.SIMPLE);
        percentageToRenew = conf.getPercentageToRenew();
    }

    @Override
    public byte[] handshake(byte[] message, int offset, int len) throws SaslException {
        if (!sentNegotiate) {
            sentNegotiate = true;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sent SASL negotiate message: {}", negotiateRequest);
            }
            return negotiateRequest.toByteArray();
        } else {
            try {
                // Only the slice from offset of length len is parsed; a malformed message surfaces
                // as a SaslException from the outer catch.
                SaslMessageProtos.SaslMessage saslMessage = SaslMessageProtos.SaslMessage.parseFrom(ByteString.copyFrom(message, offset, len));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Received SASL message: {}", saslMessage);
                }
                switch (saslMessage.getState()) {
                    case NEGOTIATE:
                        // selectSaslAuth sets authMethod (and for Kerberos the SaslClient) or
                        // throws, so the INITIATE built below always names a chosen method.
                        selectSaslAuth(saslMessage.getAuthsList());
                        SaslMessageProtos.SaslMessage.Builder saslMsgBuilder = SaslMessageProtos.SaslMessage.newBuilder().
                                setState(SaslMessageProtos.SaslMessage.SaslState.INITIATE);
                        // Add SASL auth option
                        saslMsgBuilder.addAuthsBuilder()
                                .setMethod(authMethod.name())
                                .setMechanism(authMethod.getMechanismName());
                        SaslMessageProtos.SaslMessage sentMsg = saslMsgBuilder.build();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Sent SASL message: {}", sentMsg);
                        }
                        return sentMsg.toByteArray();
                    case CHALLENGE:
                        // A challenge can only be answered after the NEGOTIATE reply has created a
                        // SaslClient.
                        if (saslClient == null) {
                            throw new SaslException("Error state in SASL process: SaslClient is not created");
                        }
                        if (saslClient.isComplete()) {
                            throw new SaslException("Error state in SASL process: SaslClient is completed but the server still send challenge message");
                        }
                        final byte[] token = saslMessage.getToken().toByteArray();
                        byte[] sentToken;
                        try {
                            //will relogin from kerberos if TGT is in renew window
                            checkAndRenewTGT(realUgi);

                            // Evaluation runs as realUgi so the real user's Kerberos credentials
                            // are used rather than a proxy user's.
                            sentToken = (byte[]) realUgi.doAs(new PrivilegedExceptionAction<byte[]>() {
                                @Override
                                public byte[] run() throws Exception {
                                    return saslClient.evaluateChallenge(token);
                                }
                            });
                        } catch (SaslException se) {
                            // Throw it up the stack
                            throw se;
                        } catch (IOException | InterruptedException e) {
                            // SaslException is itself an IOException, so the clause above keeps it
                            // from being wrapped again; only other I/O or interrupt failures get
                            // this message.
                            throw new SaslException("Cannot evaluate challenge under the current security context", e);
                        }
                        SaslMessageProtos.SaslMessage.Builder repBuilder = SaslMessageProtos.SaslMessage.newBuilder();
                        repBuilder.setState(SaslMessageProtos.SaslMessage.SaslState.RESPONSE);
                        // A null token from evaluateChallenge yields a RESPONSE with no token
                        // field set.
                        if (sentToken != null) {
                            repBuilder.setToken(ByteString.copyFrom(sentToken));
                        }
                        return repBuilder.build().toByteArray();
                    case SASLDONE:
                        try {
                            // Reports the current user's short name as the effective user and, for
                            // a proxy login, the real user's short name; either field may be left
                            // unset.
                            UserGroupInformation loginUser = UserGroupInformation.getCurrentUser();
                            effectiveUser = loginUser.getShortUserName();
                            if (loginUser.getRealUser() != null) {
                                authenticatedUser = loginUser.getRealUser().getShortUserName();
                            }
                        } catch (IOException e) {
                            throw new SaslException("Cannot get the user information of this client", e);
                        }
                        SaslMessageProtos.SaslMessage.UserInformation.Builder builder = SaslMessageProtos.SaslMessage.UserInformation.newBuilder();
                        if (effectiveUser != null) {
                            builder.setEffectiveUser(effectiveUser);
                        }
                        if (authenticatedUser != null) {
                            builder.setRealUser(authenticatedUser);
                        }
                        SaslMessageProtos.SaslMessage contextMsg = SaslMessageProtos.SaslMessage.newBuilder().
                                setState(SaslMessageProtos.SaslMessage.SaslState.SASLDONE).
                                setUserInfo(builder).build();
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Sent SASL connection context message: {}", contextMsg);
                        }
                        return contextMsg.toByteArray();
                    case SUCCESS:
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("SASL process is completed successfully.");
                        }
                        isComplete = true;
                        // Reads the negotiated QOP now, since it is only meaningful once the
                        // exchange has finished.
                        isWrap = useWrap();
                        break;
                    case FAIL:
                        throw new SaslException("SASL Authentication Failed: " + saslMessage.getToken().toString());
                    default:
                        throw new SaslException("Invalid SASL state, SASL authentication failed");
                }
                // Only SUCCESS reaches this point, so a null result tells the caller the handshake
                // is complete.
                return null;
            } catch (InvalidProtocolBufferException e) {
                throw new SaslException("Cannot parse SASL message from the received bytes", e);
            }
        }
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        if (isWrap) {
            return saslClient.wrap(outgoing, offset, len);
        } else {
            // Without negotiated protection the result is a new array holding exactly len bytes
            // starting at offset, independent of the caller's buffer.
            byte[] bytes = new byte[len];
            System.arraycopy(outgoing, offset, bytes, 0, len);
            return bytes;
        }
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        if (isWrap) {
            return saslClient.unwrap(incoming, offset, len);
        } else {
            // Same pass-through copy as wrap when no protection was negotiated.
            byte[] bytes = new byte[len];
            System.arraycopy(incoming, offset, bytes, 0, len);
            return bytes;
        }
    }

    @Override
    public void dispose() throws SaslException {
        if (saslClient != null) {
            saslClient.dispose();
        }
    }

    /**
     * Walks the server's offers in the server's order and takes the first valid one the client
     * also supports, so server order rather than AUTH_METHODS_SORTED decides. Example: server
     * offers KERBEROS then TOKEN, client holds TOKEN and KERBEROS, result is KERBEROS. Malformed
     * offers are skipped.
     */
    private SaslMessageProtos.SaslMessage.SaslAuth selectSaslAuth(List<SaslMessageProtos.SaslMessage.SaslAuth> authTypes) throws SaslException {
        SaslMessageProtos.SaslMessage.SaslAuth selectedAuthType = null;
        boolean simpleServer = false;
        for (SaslMessageProtos.SaslMessage.SaslAuth authType : authTypes) {
            if (!isValidAuthType(authType)) {
                continue;
            }
            AuthMethod authMethod = AuthMethod.valueOf(authType.getMethod());
            // Only records SIMPLE offers seen before the loop stops at a match.
            if (authMethod == AuthMethod.SIMPLE) {
                simpleServer = true;
            }
            if (authMethods.contains(authMethod)) {
                selectedAuthType = authType;
                break;
            }
        }
        if (selectedAuthType != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Use auth method: {}", selectedAuthType);
            }
            this.authMethod = AuthMethod.valueOf(selectedAuthType.getMethod());
            createSaslClient(selectedAuthType);
            return selectedAuthType;
        } else {
            // No SaslClient is created on fallback, so later wrap and unwrap just copy bytes;
            // handshake ignores the returned auth and reads authMethod instead.
            if (simpleServer && allowFallbackToSimple) {
                LOG.info("Fall back to SIMPLE authentication");
                //with SIMPLE, `shouldAuthenticateOverKrb` returns false
                this.authMethod = AuthMethod.SIMPLE;
                return SaslMessageProtos.SaslMessage.SaslAuth.newBuilder().
                        setMethod(AuthMethod.SIMPLE.name()).
                        setMechanism(AuthMethod.SIMPLE.getMechanismName()).build();
            }
            // The generic error lists every method the server offered, including ones skipped as
            // invalid.
            if (simpleServer) {
                throw new SaslException(NOT_ALLOW_FALLBACK_TO_SIMPLE);
            } else {
                List<String> serverAuthMethods = new ArrayList<>();
                for (SaslMessageProtos.SaslMessage.SaslAuth authType : authTypes) {
                    serverAuthMethods.add(authType.getMethod());
                }
                throw new SaslException("Client cannot authenticate via: " + serverAuthMethods);
            }
        }
    }

    /**
     * Only KERBEROS builds a SaslClient; SIMPLE returns early and other methods fall through the
     * default branch leaving saslClient untouched.
     */
    private void createSaslClient(SaslMessageProtos.SaslMessage.SaslAuth authType)
            throws SaslException {
        AuthMethod method = AuthMethod.valueOf(authType.getMethod());
        if (method == AuthMethod.SIMPLE) {
            return;
        }
        saslProps = new HashMap<>();
        // QOP comes from configuration, and SERVER_AUTH set to true requires the server to
        // authenticate itself as well; no callback handler is supplied.
        saslProps.put(Sasl.QOP, conf.getQop().getSaslQop());
        saslProps.put(Sasl.SERVER_AUTH, "true");
        CallbackHandler saslCallback = null;
        String protocol = authType.getProtocol();
        String serverId = authType.getServerId();

        switch (method) {
            case KERBEROS:
                String mechanism = method.getMechanismName();

                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                            "Creating SASL {}({}) client to authenticate to protocol {} on service at {} with properties "
                                    + "{}", method, mechanism, protocol, serverId, saslProps);
                }
                try {
                    // For a proxy login the real user is chosen, since its Kerberos credentials
                    // back the handshake.
                    UserGroupInformation ticket = UserGroupInformation.getCurrentUser();
                    if (ticket.getRealUser() != null) {
                        realUgi = ticket.getRealUser();
                    } else {
                        realUgi = ticket;
                    }
                    checkAndRenewTGT(UserGroupInformation.getCurrentUser());
                    // The action stores the new client in the saslClient field as a side effect;
                    // the value doAs returns is not used.
                    realUgi.doAs(new CreateSaslClientAction(new String[]{mechanism},
                            protocol, serverId, saslProps, saslCallback));
                } catch (SaslException e) {
                    throw e;
                } catch (IOException | InterruptedException e) {
                    throw new SaslException("Cannot create SASL client", e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Carries the arguments for Sasl.createSaslClient so the call can run inside doAs, passing a
     * null authorization id.
     */
    class CreateSaslClientAction implements PrivilegedExceptionAction<SaslClient> {
        String[] mechanisms;
        String protocol;
        String serverId;
        Map<String, String> saslProps;
        CallbackHandler saslCallback;

        public CreateSaslClientAction(String[] mechanisms,
                                      String protocol, String serverId,
                                      Map<String, String> saslProps, CallbackHandler saslCallback) {
            this.mechanisms = mechanisms;
            this.protocol = protocol;
            this.serverId = serverId;
            this.saslProps = saslProps;
            this.saslCallback = saslCallback;
        }

        @Override
        public SaslClient run() throws Exception {
            saslClient = Sasl.createSaslClient(mechanisms, null, protocol, serverId, saslProps, saslCallback);
            return saslClient;
        }
    }

    /**
     * Valid only when the method name is an AuthMethod constant and the mechanism string equals
     * that method's mechanism name exactly; an unknown name makes valueOf throw
     * IllegalArgumentException, which counts as invalid.
     */
    private boolean isValidAuthType(SaslMessageProtos.SaslMessage.SaslAuth authType) {
        AuthMethod authMethod;

        try {
            authMethod = AuthMethod.valueOf(authType.getMethod());
        } catch (IllegalArgumentException iae) {
            authMethod = null;
        }

        return (authMethod != null &&
                authMethod.getMechanismName().equals(authType.getMechanism()));
    }

    /**
     * Adds TOKEN unless the configuration is exactly SIMPLE alone, then filters
     * AUTH_METHODS_SORTED, which also drops duplicates. Examples: SIMPLE gives SIMPLE; SIMPLE and
     * KERBEROS give TOKEN, KERBEROS, SIMPLE; an empty list gives TOKEN; SIMPLE twice has size 2
     * and gives TOKEN, SIMPLE.
     */
    private List<AuthMethod> sort(List<AuthMethod> authMethods) {
        List<AuthMethod> tmpAuthMethods = new ArrayList<>(authMethods);
        if (authMethods.size() != 1 || !authMethods.contains(AuthMethod.SIMPLE)) {
            //token method is added as a default option unless only SIMPLE is configured
            tmpAuthMethods.add(AuthMethod.TOKEN);
        }
        List<AuthMethod> sorted = new ArrayList<>();
        for (AuthMethod method : AUTH_METHODS_SORTED) {
            if (tmpAuthMethods.contains(method)) {
                sorted.add(method);
            }
        }
        return sorted;
    }

    /**
     * A QOP of auth means authentication only, while auth-int or auth-conf need wrap and unwrap;
     * the comparison ignores case and a missing value means no wrapping.
     */
    private boolean useWrap() {
        // not using QOP of auth(string.equalsIgnoreCase)
        if (saslClient == null) {
            return false;
        }
        String qop = (String) saslClient.getNegotiatedProperty(Sasl.QOP);
        if (LOG.isDebugEnabled()) {
            LOG.info("Negotiated Quality of Protection: {}", qop);
        }
        return qop != null && !"auth".equalsIgnoreCase(qop);
    }

    /**
     * For client-side life time management
     *
     * @throws SaslException
     */
    private synchronized void checkAndRenewTGT(UserGroupInformation ugi) throws SaslException {
        // Synchronized so only one thread at a time runs the check and relogin on this object;
        // before nextCheckTime it returns immediately.
        if (System.currentTimeMillis() < nextCheckTime) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("skip to check TGT util {}", nextCheckTime);
            }
            return;
        }
        try {
            // Renewal is only attempted for a Kerberos login that matches the current or real
            // user.
            if (!shouldAuthenticateOverKrb()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("shouldAuthenticateOverKrb return false, abort the kerberos relogin");
                }
                return;
            }

            // Fractions outside the open interval zero to one disable renewal; nextCheckTime is
            // not advanced then, so the warning repeats on each call.
            if (percentageToRenew <= 0 || percentageToRenew >= 1) {
                LOG.warn("Percentage to renew is set to {}, will not try to renew TGT", percentageToRenew);
            } else if (inRenewWindow(ugi)) {
                LOG.info("try to renew TGT");
                // Relogin targets the process login user rather than the ugi passed in, and a
                // keytab login takes precedence over the ticket cache.
                if (UserGroupInformation.isLoginKeytabBased()) {
                    LOG.info("try to renew TGT using keytab");
                    UserGroupInformation.getLoginUser().reloginFromKeytab();
                } else if (UserGroupInformation.isLoginTicketBased()) {
                    // Apache UGI has no password login: every Kerberos login it makes without a keytab is ticket based.
                    LOG.info("try to renew TGT using ticket cache");
                    UserGroupInformation.getLoginUser().reloginFromTicketCache();
                }
            }
        } catch (Exception e) {
            // Any failure in the check or relogin is reported as a SaslException.
            throw new SaslException("Cannot relogin UserGroupInformation", e);
        }
    }

    /**
     * True only when the chosen method is KERBEROS, the login user holds Kerberos credentials, and
     * that login user is either the current user or its real user.
     */
    private boolean shouldAuthenticateOverKrb() throws IOException {
        UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
        UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
        UserGroupInformation realUser = currentUser.getRealUser();
        if (LOG.isDebugEnabled()) {
            LOG.debug("loginUser = {}, currentUser = {}, realUser = {}, authMethod = {}", loginUser, currentUser, realUser, authMethod);
        }
        if (
                authMethod == AuthMethod.KERBEROS
                        && loginUser != null
                        &&

                        // Make sure user logged in using Kerberos either keytab or TGT
                        loginUser.hasKerberosCredentials()
                        &&

                        // Make sure the login user is either the current user or its real user
                        (loginUser.equals(currentUser) || loginUser.equals(realUser))
                ) {
            return true;
        }
        return false;
    }

    private boolean inRenewWindow(UserGroupInformation ugi) {
        try {
            // invoking the private function of ugi to get the TGT
            Method getTgtMethod = UserGroupInformation.class.getDeclaredMethod("getTGT");
            getTgtMethod.setAccessible(true);
            KerberosTicket tgt = (KerberosTicket) getTgtMethod.invoke(ugi);
            if (tgt != null) {
                long start = tgt.getStartTime().getTime();
                long end = tgt.getEndTime().getTime();
                // Example: start at 0, end at 10 hours and a fraction of 0.8 give a refresh time
                // at 8 hours; calls before then return early in checkAndRenewTGT, and from then on
                // this returns true and a relogin runs.
                long refreshTime = start + (long) ((end - start) * percentageToRenew);
                nextCheckTime = refreshTime;
                if (System.currentTimeMillis() >= refreshTime) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            LOG.warn("Cannot invoke getTGT function in UserGroupInformation", e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("TGT is not in renew window");
        }
        return false;
    }
}
