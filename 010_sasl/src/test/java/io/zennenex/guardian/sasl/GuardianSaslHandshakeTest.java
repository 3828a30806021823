/*
 * Runs the SASL handshake between client and server over a loopback ServerSocket using
 * SaslExample's listen, serve and connect helpers. Each connection is preceded by its own serve
 * call, which returns a Future for the server side, while connect runs the client in the test
 * thread and returns the server's message. The tests cover SIMPLE, proxy-user checks on the
 * server, mismatched method lists with and without fallback to SIMPLE, and methods for which no
 * mechanism is created.
 */
package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.SaslExample.Served;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.SaslConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.sasl.SaslException;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static io.zennenex.guardian.sasl.SaslExample.connect;
import static io.zennenex.guardian.sasl.SaslExample.listen;
import static io.zennenex.guardian.sasl.SaslExample.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client and server endpoints handshake over a loopback socket, each message framed by its length.
 */
class GuardianSaslHandshakeTest {

    /**
     * A remote user with no credentials. It is the client identity and also the real user behind
     * the proxy users.
     */
    private static final UserGroupInformation ALICE = UserGroupInformation.createRemoteUser("alice");

    /**
     * The identity the server side runs as.
     */
    private static final UserGroupInformation GUARDIAN = UserGroupInformation.createRemoteUser("guardian");

    @Test
    void simpleHandshakeThenWrappedMessage() throws Exception {
        // A builder with no settings gives a configuration under which both sides complete with
        // SIMPLE.
        SaslConfiguration simple = new SaslConfiguration.Builder().build();
        try (ServerSocket ss = listen()) {
            Future<Served> authUser = serve(ss, simple, GUARDIAN);
            assertEquals("hello", connect(ss, simple, ALICE));
            // Under SIMPLE the server takes the client's user name as sent, so it reports alice.
            // The ten-second wait keeps a stuck server from hanging the test.
            assertEquals("alice", authUser.get(10, TimeUnit.SECONDS).authUser());
        }
    }

    @Test
    void proxyUserPolicyAllowsOneRealUserAndRefusesAnother() throws Exception {
        SaslConfiguration client = new SaslConfiguration.Builder().build();
        SaslConfiguration server = new SaslConfiguration.Builder()
                .proxyUserPolicy(new ProxyUserPolicy().addPolicy("alice", "127.0.0.1", "*")).build();
        try (ServerSocket ss = listen()) {
            Future<Served> authUser = serve(ss, server, GUARDIAN);
            connect(ss, client, UserGroupInformation.createProxyUser("bob", ALICE));
            // The server reports the proxy user bob, not the real user alice.
            assertEquals("bob", authUser.get(10, TimeUnit.SECONDS).authUser());

            Future<Served> refused = serve(ss, server, GUARDIAN);
            // carol has no policy entry, so the server refuses and the client side ends in an
            // IOException.
            assertThrows(IOException.class, () -> connect(ss, client,
                    UserGroupInformation.createProxyUser("bob", UserGroupInformation.createRemoteUser("carol"))));
            // The Future wraps the server's failure in ExecutionException, and its cause is a
            // plain SaslException naming the real user, the address and the proxy user.
            Throwable e = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS)).getCause();
            assertEquals(SaslException.class, e.getClass());
            assertTrue(e.getMessage().startsWith("User carol from remote address 127.0.0.1 is not allowed to impersonate the user bob"));
        }
    }

    @Test
    void clientFailsWhenServerOffersNoneOfItsMethods() throws Exception {
        SaslConfiguration kerberosClient = new SaslConfiguration.Builder()
                .authMethods(Collections.singletonList(AuthMethod.KERBEROS)).build();
        SaslConfiguration kerberosServer = new SaslConfiguration.Builder()
                .authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                .servicePrincipal("guardian/localhost@EXAMPLE.COM").build();
        try (ServerSocket ss = listen()) {
            // The Future of this serve call is not kept. Against this default server the
            // KERBEROS-only client, which does not allow fallback, fails with the endpoint's own
            // constant message.
            serve(ss, new SaslConfiguration.Builder().build(), GUARDIAN);
            SaslException e = assertThrows(SaslException.class, () -> connect(ss, kerberosClient, ALICE));
            assertEquals(GuardianSaslEndpoint.NOT_ALLOW_FALLBACK_TO_SIMPLE, e.getMessage());

            // The reverse case: a KERBEROS-only server against a default client, which reports the
            // methods the server offered.
            serve(ss, kerberosServer, GUARDIAN);
            e = assertThrows(SaslException.class, () -> connect(ss, new SaslConfiguration.Builder().build(), ALICE));
            assertEquals("Client cannot authenticate via: [KERBEROS]", e.getMessage());
        }
    }

    /**
     * Neither side creates a mechanism for TOKEN or PLAIN, so the server stops at the client's choice.
     */
    @ParameterizedTest
    @EnumSource(value = AuthMethod.class, names = {"TOKEN", "PLAIN"})
    void tokenAndPlainStopAtTheServer(AuthMethod method) throws Exception {
        // The same single-method configuration is used on both sides.
        SaslConfiguration conf = new SaslConfiguration.Builder().authMethods(Collections.singletonList(method)).build();
        try (ServerSocket ss = listen()) {
            Future<Served> refused = serve(ss, conf, GUARDIAN);
            assertThrows(IOException.class, () -> connect(ss, conf, ALICE));
            Throwable e = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS)).getCause();
            // The server reaches its SASLDONE state without a negotiated method and fails with
            // this invalid-state message.
            assertEquals("Invalid state SASLDONE: SASL authMethod is not negotiated yet", e.getMessage());
        }
    }

    @Test
    void clientFallsBackToSimpleWhenAllowed() throws Exception {
        SaslConfiguration kerberosClient = new SaslConfiguration.Builder()
                .authMethods(Collections.singletonList(AuthMethod.KERBEROS)).allowFallbackToSimple(true).build();
        try (ServerSocket ss = listen()) {
            Future<Served> authUser = serve(ss, new SaslConfiguration.Builder().build(), GUARDIAN);
            connect(ss, kerberosClient, ALICE);
            // After the fallback the server authenticates the client's own user, as in the SIMPLE
            // test.
            assertEquals("alice", authUser.get(10, TimeUnit.SECONDS).authUser());
        }
    }
}
