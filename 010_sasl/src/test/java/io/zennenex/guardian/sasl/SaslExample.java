package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.common.AuthMethod;
import io.zennenex.guardian.sasl.common.QualityOfProtection;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;
import io.zennenex.guardian.utils.Kadmin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * A client and a server endpoint handshake over a loopback socket, each message framed by its
 * length, then the client sends one wrapped message that the server unwraps and echoes back wrapped.
 * <pre>
 * mvn -q -pl 010_sasl exec:java -Dexec.classpathScope=test -Dexec.mainClass=io.zennenex.guardian.sasl.SaslExample [-Dexec.args="kerberos auth-conf"]
 * </pre>
 * With no arguments the handshake is SIMPLE. With "kerberos [auth|auth-int|auth-conf]" it is
 * GSSAPI: the client and service principals are added to the directory (hosts/directory) unless
 * present, and both sides log in from keytabs built from the keys the directory derived.
 */
public class SaslExample {

    static final String CLIENT_PRINCIPAL = "saslclient@EXAMPLE.COM";
    static final String SERVICE_PRINCIPAL = "saslservice/localhost@EXAMPLE.COM";

    public static void main(String[] args) throws Exception {
        SaslConfiguration conf = new SaslConfiguration.Builder().build();
        UserGroupInformation client = UserGroupInformation.createRemoteUser(System.getProperty("user.name"));
        UserGroupInformation server = client;
        if (args.length > 0 && "kerberos".equals(args[0])) {
            QualityOfProtection qop = QualityOfProtection.AUTHENTICATION;
            for (QualityOfProtection q : QualityOfProtection.values()) {
                if (args.length > 1 && q.getSaslQop().equals(args[1])) {
                    qop = q;
                }
            }
            conf = kerberos(qop);
            client = loginClient();
            server = loginService();
        }
        try (ServerSocket ss = listen()) {
            Future<Served> served = serve(ss, conf, server);
            String echo = connect(ss, conf, client);
            Served s = served.get(30, TimeUnit.SECONDS);
            System.out.println("server authenticated " + s.authUser() + " by " + conf.getAuthMethods() + " at "
                    + conf.getQop().getSaslQop() + ", got \"hello\" as " + s.wire().length + " bytes; client got back \""
                    + echo + "\"");
        }
    }

    static SaslConfiguration kerberos(QualityOfProtection qop) {
        return new SaslConfiguration.Builder().authMethods(Collections.singletonList(AuthMethod.KERBEROS))
                .servicePrincipal(SERVICE_PRINCIPAL).qop(qop).build();
    }

    /**
     * Points Java's Kerberos at hosts/directory/krb5.conf (unless java.security.krb5.conf is set)
     * and Hadoop's login at Kerberos.
     */
    static void useKerberos() {
        if (System.getProperty("java.security.krb5.conf") == null) {
            Path krb5 = Paths.get("hosts/directory/krb5.conf");
            System.setProperty("java.security.krb5.conf",
                    (Files.exists(krb5) ? krb5 : Paths.get("..").resolve(krb5)).toAbsolutePath().toString());
        }
        Configuration conf = new Configuration();
        conf.set("hadoop.security.authentication", "kerberos");
        UserGroupInformation.setConfiguration(conf);
    }

    /**
     * Logs the client principal in as the process's login user, which the client endpoint relogs
     * when its ticket is due.
     */
    static UserGroupInformation loginClient() throws Exception {
        useKerberos();
        UserGroupInformation.loginUserFromKeytab(CLIENT_PRINCIPAL, keytab(CLIENT_PRINCIPAL));
        return UserGroupInformation.getLoginUser();
    }

    static UserGroupInformation loginService() throws Exception {
        useKerberos();
        return UserGroupInformation.loginUserFromKeytabAndReturnUGI(SERVICE_PRINCIPAL, keytab(SERVICE_PRINCIPAL));
    }

    /**
     * Adds the principal to the directory unless it is there, and writes a keytab of the keys the
     * directory derived for it. The directory's LDAP address comes from the system properties
     * directory.host and directory.port (default 127.0.0.1:10389).
     */
    static String keytab(String principal) throws Exception {
        Kadmin kadmin = new Kadmin("uid=admin,ou=system", "secret", System.getProperty("directory.host", "127.0.0.1"),
                Integer.getInteger("directory.port", 10389), false, "dc=example,dc=com", "EXAMPLE.COM");
        try {
            kadmin.addPrincipal(principal, UUID.randomUUID().toString());
        } catch (LdapEntryAlreadyExistsException e) {
            // added by an earlier run: its keys are still in the directory
        }
        File file = File.createTempFile(principal.replaceAll("[/@]", "_"), ".keytab");
        file.deleteOnExit();
        kadmin.generateKeytab(principal).write(file);
        return file.getPath();
    }

    static ServerSocket listen() throws IOException {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * What the server saw: the user it authenticated and the bytes the client's message came in.
     */
    record Served(String authUser, byte[] wire) {
    }

    /**
     * Accepts one connection and, as the given user, runs the server side of the handshake, then
     * echoes one wrapped message.
     */
    static Future<Served> serve(ServerSocket ss, SaslConfiguration conf, UserGroupInformation user) {
        FutureTask<Served> task = new FutureTask<>(() -> user.doAs((PrivilegedExceptionAction<Served>) () -> {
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
                server.dispose();
                return new Served(server.getAuthUser(), message);
            }
        }));
        Thread thread = new Thread(task, "sasl-server");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * Runs the client side of the handshake as the given user, then sends "hello" wrapped and
     * returns the server's unwrapped echo.
     */
    static String connect(ServerSocket ss, SaslConfiguration conf, UserGroupInformation user) throws Exception {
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
                String text = new String(client.unwrap(echo, 0, echo.length), StandardCharsets.UTF_8);
                client.dispose();
                return text;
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
