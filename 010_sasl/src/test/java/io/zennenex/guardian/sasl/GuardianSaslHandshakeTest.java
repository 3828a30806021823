package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.ProxyUserPolicy;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.sasl.SaslException;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client and server endpoints handshake over a loopback socket, each message framed by its length.
 */
class GuardianSaslHandshakeTest {

    private static final ExecutorService SERVER = Executors.newSingleThreadExecutor();

    private static final UserGroupInformation ALICE = UserGroupInformation.createRemoteUser("alice");

    @AfterAll
    static void stop() {
        SERVER.shutdownNow();
    }

    @Test
    void simpleHandshakeThenWrappedMessage() throws Exception {
        SaslConfiguration simple = new SaslConfiguration.Builder().build();
        try (ServerSocket ss = listen()) {
            Future<String> authUser = serve(ss, simple);
            assertEquals("hello", connect(ss, simple, ALICE));
            assertEquals("alice", authUser.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void proxyUserPolicyAllowsOneRealUserAndRefusesAnother() throws Exception {
        SaslConfiguration client = new SaslConfiguration.Builder().build();
        SaslConfiguration server = new SaslConfiguration.Builder()
                .proxyUserPolicy(new ProxyUserPolicy().addPolicy("alice", "127.0.0.1", "*")).build();
        try (ServerSocket ss = listen()) {
            Future<String> authUser = serve(ss, server);
            connect(ss, client, UserGroupInformation.createProxyUser("bob", ALICE));
            assertEquals("bob", authUser.get(10, TimeUnit.SECONDS));

            Future<String> refused = serve(ss, server);
            assertThrows(IOException.class, () -> connect(ss, client,
                    UserGroupInformation.createProxyUser("bob", UserGroupInformation.createRemoteUser("carol"))));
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
            serve(ss, new SaslConfiguration.Builder().build());
            SaslException e = assertThrows(SaslException.class, () -> connect(ss, kerberosClient, ALICE));
            assertEquals(GuardianSaslEndpoint.NOT_ALLOW_FALLBACK_TO_SIMPLE, e.getMessage());

            serve(ss, kerberosServer);
            e = assertThrows(SaslException.class, () -> connect(ss, new SaslConfiguration.Builder().build(), ALICE));
            assertEquals("Client cannot authenticate via: [KERBEROS]", e.getMessage());
        }
    }

    @Test
    void clientFallsBackToSimpleWhenAllowed() throws Exception {
        SaslConfiguration kerberosClient = new SaslConfiguration.Builder()
                .authMethods(Collections.singletonList(AuthMethod.KERBEROS)).allowFallbackToSimple(true).build();
        try (ServerSocket ss = listen()) {
            Future<String> authUser = serve(ss, new SaslConfiguration.Builder().build());
            connect(ss, kerberosClient, ALICE);
            assertEquals("alice", authUser.get(10, TimeUnit.SECONDS));
        }
    }

    private static ServerSocket listen() throws IOException {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * Accepts one connection, runs the server side of the handshake, then echoes one wrapped message.
     * Yields the authenticated user.
     */
    private static Future<String> serve(ServerSocket ss, SaslConfiguration conf) {
        return SERVER.submit(() -> {
            try (Socket socket = ss.accept();
                 DataInputStream in = new DataInputStream(socket.getInputStream());
                 DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                GuardianSaslServer server = GuardianSaslFactory.createSaslServer(conf);
                server.setRemoteAddress(socket.getInetAddress().getHostAddress());
                while (!server.isComplete()) {
                    byte[] message = read(in);
                    write(out, server.handshake(message, 0, message.length));
                }
                byte[] message = read(in);
                byte[] data = server.unwrap(message, 0, message.length);
                write(out, server.wrap(data, 0, data.length));
                return server.getAuthUser();
            }
        });
    }

    /**
     * Runs the client side of the handshake as the given user, then sends "hello" wrapped and
     * returns the server's unwrapped echo.
     */
    private static String connect(ServerSocket ss, SaslConfiguration conf, UserGroupInformation user) throws Exception {
        return user.doAs((PrivilegedExceptionAction<String>) () -> {
            try (Socket socket = new Socket(ss.getInetAddress(), ss.getLocalPort());
                 DataInputStream in = new DataInputStream(socket.getInputStream());
                 DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                GuardianSaslClient client = GuardianSaslFactory.createSaslClient(conf);
                byte[] reply = client.handshake(null, 0, 0);
                while (reply != null) {
                    write(out, reply);
                    byte[] message = read(in);
                    reply = client.handshake(message, 0, message.length);
                }
                byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
                write(out, client.wrap(hello, 0, hello.length));
                byte[] echo = read(in);
                return new String(client.unwrap(echo, 0, echo.length), StandardCharsets.UTF_8);
            }
        });
    }

    private static void write(DataOutputStream out, byte[] message) throws IOException {
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return message;
    }
}
