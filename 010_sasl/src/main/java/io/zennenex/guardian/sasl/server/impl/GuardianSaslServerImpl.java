/*
 * Runs the server half of a SASL handshake carried in protobuf SaslMessage frames, then guards the
 * connection's traffic. The constructor parses the service principal, orders the allowed methods
 * and prebuilds the NEGOTIATE reply. handshake() is then called once per client frame and moves
 * through NEGOTIATE, INITIATE, RESPONSE and SASLDONE. SIMPLE finishes at INITIATE without a
 * SaslServer, while KERBEROS creates a GSSAPI SaslServer and feeds it tokens until it completes.
 * On SASLDONE the user names are settled and impersonation is checked, after which wrap() and
 * unwrap() either go through the SaslServer or copy bytes.
 */
package io.zennenex.guardian.sasl.server.impl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.KerberosName;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.protobuf.SaslMessageProtos;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AuthorizationException;
import org.apache.hadoop.security.authorize.ProxyUsers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianSaslServerImpl implements GuardianSaslServer {
    private static final Logger LOG = LoggerFactory.getLogger(GuardianSaslServerImpl.class);
    /**
     * Fixed preference order for the negotiate list: configured methods are offered in this order
     * whatever order the configuration lists them in.
     */
    private static final AuthMethod[] AUTH_METHODS_SORTED = new AuthMethod[] {
            AuthMethod.TOKEN,
            AuthMethod.PLAIN,
            AuthMethod.KERBEROS,
            AuthMethod.SIMPLE
    };

    SaslConfiguration conf;
    List<AuthMethod> authMethods;
    AuthMethod authMethod;
    String principal;
    String protocol;
    String serverId;

    /**
     * Built once in the constructor and resent unchanged, both for NEGOTIATE and for an INITIATE
     * that picks an unsupported method.
     */
    SaslMessageProtos.SaslMessage negotiateResponse;
    /**
     * Read once, by the constructor's call to sort().
     */
    boolean tokenAuthEnabled = false;

    String authenticatedUser;// user name of authenticated user only set in setupUsers
    String authenticatedPrincipal; // full name of authenticated user only set in setupUsers, may contain '/' and '@'
    String effectiveUser;
    String realUser;
    String remoteAddress;

    /**
     * sentNegotiate blocks a second NEGOTIATE and decides whether a bad INITIATE is fatal.
     * initialDone marks that INITIATE chose a method. isComplete turns true only when SASLDONE is
     * accepted. isWrap chooses SaslServer wrapping over plain copies.
     */
    boolean sentNegotiate;
    boolean initialDone;
    boolean isComplete;
    boolean isWrap;

    SaslServer saslServer;
    HashMap<String, String> saslProps;

    /**
     * Static, yet reassigned by every constructor, so all instances share whichever factory table
     * was built last.
     */
    private static SaslServerFactory saslFactory;

    public GuardianSaslServerImpl(SaslConfiguration conf) {
        this.conf = conf;

        principal = conf.getServicePrincipal();

        if (principal != null) {
            // Splitting on '/' or '@' must give exactly three parts. 'svc/node1@REALM' gives
            // protocol 'svc' and serverId 'node1', while 'svc@REALM' gives two parts and is
            // rejected; the realm part is not kept.
            String[] splits = principal.split("/|@");

            if (splits.length != 3) {
                throw new IllegalArgumentException(
                        "Service principal in sasl configuration " + principal + " is illegal." +
                        "The service principal must have three parts.");
            }

            this.protocol = splits[0];
            this.serverId = splits[1];
        }

        // Must run before buildNegotiateResponse(), which iterates authMethods. protocol and
        // serverId must be set before that call too, because KERBEROS entries copy them.
        authMethods = sort(conf.getAuthMethods(), tokenAuthEnabled);

        //create negotiate msg
        this.negotiateResponse = buildNegotiateResponse();
        // Placeholder until setRemoteAddress() is called; the impersonation check uses whatever
        // value is here when SASLDONE arrives.
        this.remoteAddress = "UNKNOWN_REMOTE_ADDRESS";
        // Each construction rescans the registered SASL providers and replaces the shared static
        // factory.
        saslFactory = new FastSaslServerFactory(null);
    }

    @Override
    public String getAuthUser() {
        return effectiveUser;
    }

    @Override
    public byte[] handshake(byte[] message, int offset, int len) throws SaslException {
        try {
            // Only the len bytes from offset are parsed. Bytes that are not a valid SaslMessage
            // end in the InvalidProtocolBufferException handler at the bottom.
            SaslMessageProtos.SaslMessage saslMessage = SaslMessageProtos.SaslMessage.parseFrom(ByteString.copyFrom(message, offset, len));

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received SASL message: {}", saslMessage);
            }

            switch (saslMessage.getState()) {
                case NEGOTIATE:
                    // A client may negotiate only once per server instance.
                    if (sentNegotiate) {
                        throw new SaslException("Invalid State NEGOTIATE: Client already attempted negotiation");
                    }
                    sentNegotiate = true;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Sent SASL negotiate message: {}", negotiateResponse);
                    }
                    return negotiateResponse.toByteArray();

                case INITIATE:
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Client select authentication method: {}", saslMessage.getAuthsCount());
                    }

                    // method stays null when no auth is offered or when its name is not an
                    // AuthMethod constant. authMethods never holds null, so such a message fails
                    // the check below and the inner switch never sees null.
                    SaslMessageProtos.SaslMessage.SaslAuth selectedAuth =
                            saslMessage.getAuthsCount() > 0 ? saslMessage.getAuths(0) : null;
                    AuthMethod method = selectedAuth == null ? null : parseAuthMethod(selectedAuth.getMethod());

                    // A client may skip NEGOTIATE and guess a method. A wrong guess, or zero or
                    // several auths, then earns the negotiate list instead of an error; after a
                    // real negotiation the same mistake is fatal.
                    if (saslMessage.getAuthsCount() != 1 || !authMethods.contains(method)) {
                        if (sentNegotiate) {
                            throw new SaslException("Client must select one and only one authentication method from " + negotiateResponse.getAuthsList());
                        } else {
                            LOG.debug("Client selects a method not supported directly without negotiate, go back to the negotiate stage");
                            return negotiateResponse.toByteArray();
                        }
                    }

                    switch (method) {
                        case SIMPLE:
                            // SIMPLE ends the exchange at once. No SaslServer is made, so the
                            // client's later SASLDONE supplies the user names as given.
                            SaslMessageProtos.SaslMessage sentSaslDone = SaslMessageProtos.SaslMessage.newBuilder()
                                    .setState(SaslMessageProtos.SaslMessage.SaslState.SASLDONE)
                                    .build();
                            // SIMPLE auth needs no challenge message.
                            isWrap = false;
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Sent SASL message: {}", sentSaslDone);
                            }
                            this.authMethod = AuthMethod.SIMPLE;
                            this.initialDone = true;
                            return sentSaslDone.toByteArray();

                        case KERBEROS:
                            // Builds the GSSAPI SaslServer; the empty CHALLENGE token that follows
                            // asks the client to send its first Kerberos token in a RESPONSE.
                            createSaslServer(selectedAuth);
                            SaslMessageProtos.SaslMessage initChallengeMsg = SaslMessageProtos.SaslMessage.newBuilder()
                                    .setState(SaslMessageProtos.SaslMessage.SaslState.CHALLENGE).setToken(ByteString.copyFrom(new byte[0]))
                                    .build();
                            this.authMethod = AuthMethod.KERBEROS;
                            this.initialDone = true;
                            return initChallengeMsg.toByteArray();
                        // Other accepted methods fall through into the RESPONSE branch with this
                        // same message.
                        default:
                            break;
                    }
                    // other selected methods are handled like a response message

                case RESPONSE:
                    // These three checks require that INITIATE chose a method, that a SaslServer
                    // exists and that the mechanism has not already finished.
                    if (!this.initialDone) {
                        throw new SaslException("Invalid state SASLDONE: SASL authMethod is not negotiated yet");
                    }
                    if (saslServer == null) {
                        throw new SaslException("Invalid state RESPONSE: saslServer is not created");
                    }
                    if (saslServer.isComplete()) {
                        throw new SaslException("Invalid state RESPONSE: saslServer is completed but the server still send " +
                                        "challenge message");
                    }

                    byte[] token = saslMessage.getToken().toByteArray();
                    // The SaslServer consumes the client's token and may return a token to send
                    // back. It may instead return null, in which case the reply carries no token
                    // field.
                    byte[] sentToken = saslServer.evaluateResponse(token);

                    SaslMessageProtos.SaslMessage.Builder challengeBuilder =
                            SaslMessageProtos.SaslMessage.newBuilder();
                    // Once the mechanism finishes, the reply says SASLDONE rather than CHALLENGE.
                    // The client must then answer with its own SASLDONE, which reaches the final
                    // block below.
                    if (saslServer.isComplete()) {
                        challengeBuilder.setState(SaslMessageProtos.SaslMessage.SaslState.SASLDONE);
                    } else {
                        challengeBuilder.setState(SaslMessageProtos.SaslMessage.SaslState.CHALLENGE);
                    }
                    if (sentToken != null) {
                        challengeBuilder.setToken(ByteString.copyFrom(sentToken));
                    }
                    return challengeBuilder.build().toByteArray();

                case SASLDONE:
                    // Leaves the switch so the code after it can finish the exchange.
                    break;

                case FAIL:
                    throw new SaslException("SASL Authentication Failed: " + saslMessage.getToken().toString());

                default:
                    throw new SaslException("Invalid SASL state, SASL authentication failed");
            }

            // SIMPLE passes with initialDone alone. KERBEROS also needs a SaslServer that reports
            // completion, so a SASLDONE sent mid-exchange is refused.
            if (!this.initialDone || (authMethod == AuthMethod.KERBEROS && (saslServer
                    == null || !saslServer.isComplete()))) {
                throw new SaslException("Invalid state SASLDONE: SASL authentication exchange has not completed yet");
            }

            SaslMessageProtos.SaslMessage sentSuccess = SaslMessageProtos.SaslMessage.newBuilder()
                    .setState(SaslMessageProtos.SaslMessage.SaslState.SUCCESS).build();

            isComplete = true;
            // useWrap() reads the negotiated QOP, so it is only meaningful once the SaslServer has
            // completed; SIMPLE has no SaslServer and gets false.
            isWrap = useWrap();
            // The names come from the client's SASLDONE userInfo. setupUsers() may replace them
            // with the authenticated identity, and it throws if impersonation is refused, in which
            // case no SUCCESS is returned.
            effectiveUser = saslMessage.getUserInfo().getEffectiveUser();
            realUser = saslMessage.getUserInfo().getRealUser();

            setupUsers();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Check connection context successfully and sent SASL message: {}", sentSuccess);
            }

            return sentSuccess.toByteArray();

        } catch (InvalidProtocolBufferException e) {
            throw new SaslException("Invalid SASL Message: Cannot parse SASL message from the received bytes", e);
        }
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        // Goes through the SaslServer only when integrity or privacy was negotiated. Otherwise it
        // returns a new array holding the len bytes from offset: offset 4 and len 10 give a
        // 10-byte copy.
        if (isWrap) {
            return saslServer.wrap(outgoing, offset, len);
        } else {
            byte[] bytes = new byte[len];
            System.arraycopy(outgoing, offset, bytes, 0, len);
            return bytes;
        }
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        // Uses the same isWrap decision as wrap(), so the two directions always treat data alike.
        if (isWrap) {
            return saslServer.unwrap(incoming, offset, len);
        } else {
            byte[] bytes = new byte[len];
            System.arraycopy(incoming, offset, bytes, 0, len);
            return bytes;
        }
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        // Must be called before the client's SASLDONE arrives, because the impersonation check
        // reads this address at that point.
        this.remoteAddress = remoteAddress;
    }

    @Override
    public void dispose() throws SaslException {
        // Only the KERBEROS path creates a SaslServer, so for SIMPLE this does nothing.
        if (saslServer != null) {
            saslServer.dispose();
        }
    }

    /**
     * Lists each allowed method with its mechanism name, in sorted order. KERBEROS entries also
     * carry the protocol and serverId taken from the service principal.
     */
    private SaslMessageProtos.SaslMessage buildNegotiateResponse() {
        SaslMessageProtos.SaslMessage.Builder negotiateBuilder = SaslMessageProtos.SaslMessage.newBuilder();

        negotiateBuilder.setState(SaslMessageProtos.SaslMessage.SaslState.NEGOTIATE);

        for (AuthMethod authMethod : authMethods) {
            SaslMessageProtos.SaslMessage.SaslAuth.Builder authBuilder = negotiateBuilder.addAuthsBuilder()
                    .setMethod(authMethod.toString())
                    .setMechanism(authMethod.getMechanismName());

            if (authMethod == AuthMethod.KERBEROS) {
                authBuilder.setProtocol(protocol);
                authBuilder.setServerId(serverId);
            }
        }
        return negotiateBuilder.build();
    }

    /**
     * Maps a method name to its AuthMethod constant. An unknown or null name gives null instead of
     * an exception, and handshake() treats that as an unsupported choice.
     */
    private static AuthMethod parseAuthMethod(String name) {
        try {
            return AuthMethod.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Keeps only methods found in AUTH_METHODS_SORTED, in that order, and drops duplicates:
     * configured [SIMPLE, KERBEROS, SIMPLE] gives [KERBEROS, SIMPLE]. TOKEN is added first when
     * the flag is set. An empty configured list gives an empty negotiate list.
     */
    private List<AuthMethod> sort(List<AuthMethod> authMethods, boolean tokenAuthEnabled) {
        List<AuthMethod> tmpAuthMethods = new ArrayList<>(authMethods);
        if (tokenAuthEnabled) {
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

    private void createSaslServer(SaslMessageProtos.SaslMessage.SaslAuth authType)
            throws SaslException {
        // The name was already checked against the allowed methods in handshake(), so valueOf()
        // finds a constant here.
        AuthMethod method = AuthMethod.valueOf(authType.getMethod());
        if (method == AuthMethod.SIMPLE) {
            return;
        }

        // These properties go to the mechanism: the QOP string for the configured level, and
        // SERVER_AUTH set to true.
        this.saslProps = new HashMap<>();
        // quality of protection
        saslProps.put(Sasl.QOP, conf.getQop().getSaslQop());
        saslProps.put(Sasl.SERVER_AUTH, "true");

        // Only KERBEROS creates a SaslServer; PLAIN, TOKEN and any other method leave saslServer
        // as it was.
        switch (method) {
            case PLAIN:
                break;
            case KERBEROS:
                String mechanism = method.getMechanismName();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Creating SASL {}({}) server to authenticate to protocol {} on service at {} with properties {}",
                            method, mechanism, protocol, serverId, saslProps);
                }

                CallbackHandler saslCallback = new SaslGssCallbackHandler();
                try {
                    // When a current Hadoop user exists, the factory runs inside that user's doAs,
                    // so the GSSAPI server is created under that user's login subject.
                    final UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                    if (ugi != null) {
                        saslServer = ugi.doAs(new PrivilegedExceptionAction<SaslServer>() {
                            @Override
                            public SaslServer run() throws Exception {
                                // Returns null when no registered factory yields a server for the
                                // mechanism; handshake() then refuses the RESPONSE because
                                // saslServer is null.
                                return saslFactory.createSaslServer(mechanism, protocol, serverId, saslProps, saslCallback);
                            }
                        });
                    } else {
                        saslServer = saslFactory.createSaslServer(mechanism, protocol, serverId, saslProps, saslCallback);
                    }
                } catch (SaslException e) {
                    // A SaslException passes through unchanged; only IO and interruption failures
                    // are wrapped.
                    throw e;
                } catch (IOException | InterruptedException e) {
                    throw new SaslException("Cannot create SASL client", e);
                }
                break;
            case TOKEN:
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether wrap() and unwrap() go through the SaslServer. With no SaslServer the answer
     * is false. Otherwise a negotiated QOP of 'auth-int' or 'auth-conf' gives true, while 'auth'
     * or a missing value gives false.
     */
    private boolean useWrap() {
        if (saslServer == null) {
            return false;
        }

        // getNegotiatedProperty(Sasl.QOP) will return the strongest level of QOP, we need to check if it is auth here
        String qop = (String) saslServer.getNegotiatedProperty(Sasl.QOP);

        if (LOG.isDebugEnabled()) {
            LOG.info("Negotiated Quality of Protection: {}", qop);
        }
        // wrap only when the negotiated QOP is stronger than auth
        return qop != null && !"auth".equalsIgnoreCase(qop);
    }

    /**
     * Settles the authenticated principal, the authenticated user, the effective user and the real
     * user after SASLDONE. It runs the impersonation check whenever the acting user differs from
     * the authenticated one.
     */
    private void setupUsers() throws SaslException {
        if (saslServer != null) {
            // With Kerberos the identity is the SaslServer's authorization ID, which
            // SaslGssCallbackHandler approved only when it equalled the authentication ID. Its
            // short name comes from KerberosName.
            authenticatedPrincipal = saslServer.getAuthorizationID();
            KerberosName kerberosName = new KerberosName(authenticatedPrincipal);
            authenticatedUser = kerberosName.getName();

            // When the client named no effective user, the authenticated user acts for itself.
            if (effectiveUser == null || effectiveUser.isEmpty()) {
                effectiveUser = authenticatedUser;
            }
            // this user is proxy user
            if (!effectiveUser.equals(authenticatedUser)) {
                // A differing effective user makes the Kerberos user the real user, overriding any
                // realUser the client sent, so the check tests the identity Kerberos proved.
                this.realUser = authenticatedUser;
                validateProxyUsers();
            }
        } else {
            // the authenticated user is the real user if given, otherwise the effective user
            authenticatedPrincipal = (realUser == null || realUser.isEmpty()) ?
                    effectiveUser : realUser;
            authenticatedUser = authenticatedPrincipal;

            // Example: effective 'userB' with real 'userA' gives principal 'userA' and a check
            // that 'userA' may act as 'userB'. An empty real user, or one equal to the effective
            // user, skips the check.
            if (realUser != null && !realUser.isEmpty() && !realUser.equals(effectiveUser)) {
                validateProxyUsers();
            }
        }
    }

    /**
     * Authorize the user impersonating feature.
     * We reuse Hadoop's ProxyUsers for authorization.
     */
    private void validateProxyUsers() throws SaslException {
        try {
            UserGroupInformation realUgi = UserGroupInformation.createRemoteUser(realUser);
            UserGroupInformation proxyUgi = UserGroupInformation.createProxyUser(effectiveUser, realUgi);
            // We reuse the policy refresh mechanism in Hadoop.
            Configuration proxyConf = new Configuration();
            // Each policy becomes a pair of Hadoop proxy-user keys. User 'svc' with hosts '*' and
            // groups 'ops' sets hadoop.proxyuser.svc.hosts and hadoop.proxyuser.svc.groups. A
            // later policy for the same user overwrites the earlier one's values.
            for(ProxyUserPolicy.Policy p : conf.getProxyUserPolicy().getPolicies()) {
                proxyConf.set("hadoop.proxyuser." + p.getUser() + ".hosts", p.getHosts());
                proxyConf.set("hadoop.proxyuser." + p.getUser() + ".groups", p.getGroups());
            }
            // ProxyUsers keeps its settings in static state, so each check reloads them for the
            // whole JVM from this policy list before authorizing.
            ProxyUsers.refreshSuperUserGroupsConfiguration(proxyConf);
            // Hadoop decides from the policies loaded above, the two users and the remote address.
            // An AuthorizationException becomes a SaslException naming both users and the address.
            ProxyUsers.authorize(proxyUgi, remoteAddress);
        } catch (AuthorizationException e) {
            throw new SaslException("User " + realUser + " from remote address " + remoteAddress + " is not allowed to " +
                    "impersonate the user " + effectiveUser, e);
        }
    }


    /**
     * CallbackHandler for SASL GSSAPI Kerberos mechanism.
     */
    public static class SaslGssCallbackHandler implements CallbackHandler {

        /** {@inheritDoc} */
        @Override
        public void handle(Callback[] callbacks) throws
                UnsupportedCallbackException {
            // Any callback other than AuthorizeCallback aborts with UnsupportedCallbackException.
            // If several AuthorizeCallbacks arrive, only the last one is decided.
            AuthorizeCallback ac = null;

            for (Callback callback : callbacks) {
                if (callback instanceof AuthorizeCallback) {
                    ac = (AuthorizeCallback) callback;
                } else {
                    throw new UnsupportedCallbackException(callback,
                            "Unrecognized SASL GSSAPI Callback");
                }
            }

            if (ac != null) {
                String authid = ac.getAuthenticationID();
                String authzid = ac.getAuthorizationID();

                // A client may act only as the identity it authenticated as: 'svc/node1@REALM' may
                // not request 'userA'.
                if (authid.equals(authzid)) {
                    ac.setAuthorized(true);
                } else {
                    ac.setAuthorized(false);
                }

                if (ac.isAuthorized()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("SASL server GSSAPI callback: setting "
                                + "canonicalized client ID: " + authzid);
                    }
                    // The ID set here is what the mechanism later reports as the authorization ID,
                    // which setupUsers() reads.
                    ac.setAuthorizedID(authzid);
                }
            }
        }
    }

    /**
     * A customized SaslServerFactory which supports more than one SaslServerFactory for the same mechanism.
     *
     * The factories are used in the order they were registered.
     * A SaslServerFactory is used only if it can create a SaslServer.
     */
    private static class FastSaslServerFactory implements SaslServerFactory {
        /**
         * Maps each mechanism name to the factories that offer it, in the order
         * Sasl.getSaslServerFactories() returned them.
         */
        private final Map<String, List<SaslServerFactory>> factoryCache =
                new HashMap<String, List<SaslServerFactory>>();

        FastSaslServerFactory(Map<String,?> props) {
            final Enumeration<SaslServerFactory> factories =
                    Sasl.getSaslServerFactories();
            while (factories.hasMoreElements()) {
                SaslServerFactory factory = factories.nextElement();
                // A factory offering several mechanisms is added under each of their names.
                for (String mech : factory.getMechanismNames(props)) {
                    if (!factoryCache.containsKey(mech)) {
                        factoryCache.put(mech, new ArrayList<SaslServerFactory>());
                    }
                    factoryCache.get(mech).add(factory);
                }
            }
        }

        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) throws SaslException {
            SaslServer saslServer = null;
            // An unknown mechanism gives null. Otherwise factories are tried in order and the
            // first non-null SaslServer wins, so a factory that declines does not end the search.
            List<SaslServerFactory> factories = factoryCache.get(mechanism);
            if (factories != null) {
                for (SaslServerFactory factory : factories) {
                    saslServer = factory.createSaslServer(mechanism, protocol, serverName, props, cbh);
                    if (saslServer != null) {
                        break;
                    }
                }
            }
            return saslServer;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            // Names come from the table built at construction, so providers registered later are
            // not listed.
            return factoryCache.keySet().toArray(new String[0]);
        }
    }

}
