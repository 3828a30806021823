/*
 * Runs the Kerberos admin tools end to end. KadminShell.main is called in-process with standard
 * output captured, and every keytab it exports is tried with the system kinit against the
 * directory's krb5.conf, so keys and password changes are judged by a real login. In the proxy
 * test, each KadminProxy gets credentials that only one backend accepts, so that a listing proves
 * which backend the proxy picked.
 */
package io.zennenex.guardian.server.boot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.zennenex.guardian.server.boot.GuardianServerTestBase;
import io.zennenex.guardian.utils.KadminProxy;
import io.zennenex.guardian.utils.KadminShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 012's Kerberos admin tools against the server and the directory's KDC: KadminShell as its command
 * line runs it, and KadminProxy's choice between the server (V2) and the directory (V1).
 */
class KadminJobsTest extends GuardianServerTestBase {
  private static final String REALM = "EXAMPLE.COM";
  /**
   * A random principal name, so repeated runs against the same KDC do not meet an earlier
   * principal.
   */
  private static final String PRINCIPAL = "ks" + UUID.randomUUID().toString().substring(0, 8);
  /**
   * The directory host comes from the directory.host system property and falls back to the
   * loopback address.
   */
  private static final String DIRECTORY = System.getProperty("directory.host", "127.0.0.1");

  /** Runs KadminShell with one -q query against the server; returns what it printed. */
  private static String kadmin(String query) throws Exception {
    // System.out is swapped for a buffer so the shell's printed answers can be searched, and it is
    // restored in the finally block even when main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      KadminShell.main(new String[] {"-H", "127.0.0.1", "-P", "8380", "-p", ADMIN, "-w", ADMIN_PASSWORD,
          "-r", REALM, "-q", query});
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  private static int kinit(File keytab) throws Exception {
    // -c MEMORY: keeps the ticket in an in-memory cache, and -k -t logs in with the keys from the
    // keytab, so exit status 0 means the keytab's keys are current.
    ProcessBuilder builder = new ProcessBuilder("kinit", "-c", "MEMORY:", "-k", "-t", keytab.getPath(),
        PRINCIPAL + "@" + REALM).redirectErrorStream(true);
    // The path is relative to the working directory and is made absolute before it is handed to
    // kinit.
    builder.environment().put("KRB5_CONFIG", new File("../hosts/directory/krb5.conf").getAbsolutePath());
    Process kinit = builder.start();
    // The 30-second wait bounds a kinit that never returns; a timeout fails the assertion instead
    // of blocking the test.
    assertTrue(kinit.waitFor(30, TimeUnit.SECONDS));
    return kinit.exitValue();
  }

  @Test
  void shellAddsListsExportsChangesAndDeletes(@TempDir Path dir) throws Exception {
    kadmin("addprinc -pw First-Pw-2024 " + PRINCIPAL);
    assertTrue(kadmin("listprincs " + PRINCIPAL).contains(PRINCIPAL + "@" + REALM));
    File first = dir.resolve("first.keytab").toFile();
    kadmin("xst -k " + first + " " + PRINCIPAL);
    assertEquals(0, kinit(first));

    // Changing the password gives the principal new keys, so the first keytab no longer works and
    // a fresh export is needed.
    kadmin("cpw -pw Second-Pw-2024 " + PRINCIPAL);
    assertNotEquals(0, kinit(first));
    File second = dir.resolve("second.keytab").toFile();
    kadmin("xst -k " + second + " " + PRINCIPAL);
    assertEquals(0, kinit(second));

    kadmin("delprinc " + PRINCIPAL);
    assertFalse(kadmin("listprincs " + PRINCIPAL).contains(PRINCIPAL + "@" + REALM));
    kadmin("addprinc -pw Third-Pw-2024 " + PRINCIPAL);
    // A principal re-created under a new password is removed with delete_principals, so both
    // delete commands are checked against the listing.
    kadmin("delete_principals " + PRINCIPAL);
    assertFalse(kadmin("listprincs " + PRINCIPAL).contains(PRINCIPAL + "@" + REALM));
  }

  /**
   * Each proxy is given both the server and the directory, with credentials that only one of them
   * accepts, so a listing succeeds only through the backend the proxy picks.
   */
  @Test
  void proxyPicksTheServerWhenItAnswersElseTheDirectory() throws Exception {
    KadminProxy server = new KadminProxy.Builder().user(ADMIN).password(ADMIN_PASSWORD)
        .guardianAddress("127.0.0.1:8380").guardianTlsEnabled(false).realm(REALM)
        .ldapHost(DIRECTORY).domain("dc=example,dc=com").build();
    // The server accepts the administrator's credentials, so this listing comes from the server.
    assertEquals(Collections.singletonList("admin@" + REALM), server.listPrincipals(ADMIN));

    // A server that refuses the health check (no V2 there)
    HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    refusing.createContext("/", exchange -> {
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    refusing.start();
    try {
      // Only the directory accepts these LDAP credentials, so the listing succeeds only if the
      // proxy turns to the directory after the 401.
      KadminProxy directory = new KadminProxy.Builder().user("uid=admin,ou=system").password("secret")
          .guardianAddress("127.0.0.1:" + refusing.getAddress().getPort()).guardianTlsEnabled(false)
          .realm(REALM).ldapHost(DIRECTORY).domain("dc=example,dc=com").build();
      assertEquals(Collections.singletonList("admin@" + REALM), directory.listPrincipals(ADMIN));
    } finally {
      refusing.stop(0);
    }
  }
}
