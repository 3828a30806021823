/*
 * Runs the SaslExample client and server over a loopback socket with real Kerberos logins. Each
 * test starts the server side on its own thread, drives the client side on the test thread, then
 * reads what the server saw from the returned future. The checks cover the authenticated user, how
 * the wrapped message looks on the wire, impersonation and a failed handshake.
 */
package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.SaslExample.Served;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.QualityOfProtection;
import io.zennenex.guardian.sasl.common.SaslConfiguration;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.sasl.SaslException;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static io.zennenex.guardian.sasl.SaslExample.connect;
import static io.zennenex.guardian.sasl.SaslExample.listen;
import static io.zennenex.guardian.sasl.SaslExample.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSSAPI handshakes against the directory's KDC (hosts/directory/directory.sh start), found through
 * hosts/directory/krb5.conf. Fails when the directory or its KDC is down.
 */
class GuardianSaslKerberosTest {

    /**
     * Set once for the whole class. loginClient also makes saslclient the process's login user,
     * while loginService returns a separate user for the server side.
     */
    private static UserGroupInformation client;
    private static UserGroupInformation service;

    @BeforeAll
    static void login() throws Exception {
        client = SaslExample.loginClient();
        service = SaslExample.loginService();
    }

    @ParameterizedTest
    @EnumSource(QualityOfProtection.class)
    void kerberosHandshakeThenWrappedMessage(QualityOfProtection qop) throws Exception {
        SaslConfiguration conf = SaslExample.kerberos(qop);
        try (ServerSocket ss = listen()) {
            // The server has to be started before connect, because connect runs on this thread and
            // blocks on reading the server's replies until the handshake is complete.
            Future<Served> served = serve(ss, conf, service);
            assertEquals("hello", connect(ss, conf, client));
            // Waits at most 30 seconds. An exception on the server thread surfaces here wrapped in
            // ExecutionException.
            Served s = served.get(30, TimeUnit.SECONDS);
            assertEquals("saslclient", s.authUser());
            // ISO-8859-1 maps each byte to exactly one char, so the raw wrapped bytes can be
            // searched for the plaintext.
            String wire = new String(s.wire(), StandardCharsets.ISO_8859_1);
            switch (qop) {
                case AUTHENTICATION:
                    assertEquals("hello", wire);
                    break;
                // Integrity protection changes the bytes but keeps the plaintext readable inside
                // them; every other level falls to the default branch and must hide it.
                case INTEGRITY:
                    assertNotEquals("hello", wire);
                    assertTrue(wire.contains("hello"));
                    break;
                default:
                    assertFalse(wire.contains("hello"));
            }
        }
    }

    /**
     * The client's Kerberos login runs the handshake for the user it impersonates, and the server
     * checks the impersonation against its policy.
     */
    @Test
    void kerberosLoginImpersonatesByPolicy() throws Exception {
        SaslConfiguration conf = new SaslConfiguration.Builder().authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                .servicePrincipal(SaslExample.SERVICE_PRINCIPAL)
                .proxyUserPolicy(new ProxyUserPolicy().addPolicy("saslclient", "127.0.0.1", "*")).build();
        try (ServerSocket ss = listen()) {
            Future<Served> served = serve(ss, conf, service);
            // The proxy user bob has no credentials of its own. The handshake runs on saslclient's
            // Kerberos login, and the policy entry for saslclient is what lets the server accept
            // bob.
            connect(ss, conf, UserGroupInformation.createProxyUser("bob", client));
            // The server reports the impersonated user, not the real one.
            assertEquals("bob", served.get(30, TimeUnit.SECONDS).authUser());
        }
    }

    @Test
    void clientWithoutKerberosCredentialFailsTheHandshake() throws Exception {
        SaslConfiguration conf = SaslExample.kerberos(QualityOfProtection.AUTHENTICATION);
        try (ServerSocket ss = listen()) {
            Future<Served> served = serve(ss, conf, service);
            SaslException e = assertThrows(SaslException.class,
                    () -> connect(ss, conf, UserGroupInformation.createRemoteUser("mallory")));
            assertEquals("GSS initiate failed", e.getMessage());
            // Once the client fails, its socket closes, so the server's length-framed read ends
            // with an exception that the future rethrows.
            assertThrows(ExecutionException.class, () -> served.get(30, TimeUnit.SECONDS));
        }
    }
}
