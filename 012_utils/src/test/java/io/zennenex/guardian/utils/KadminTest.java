/*
 * Runs Kadmin against a live directory and KDC through one principal's whole life: add, list,
 * export a keytab, change the password, export again, and delete. Each keytab is proven with a
 * real kinit process, so the test needs the kinit tool on the path and the directory running.
 */
package io.zennenex.guardian.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kadmin against the directory and KDC that hosts/directory/directory.sh runs (address from the
 * directory.host / directory.port system properties, loopback by default).
 */
class KadminTest {
  private static final String REALM = "EXAMPLE.COM";

  private final Kadmin kadmin = new Kadmin("uid=admin,ou=system", "secret",
      System.getProperty("directory.host", "127.0.0.1"),
      Integer.parseInt(System.getProperty("directory.port", "10389")), false, "dc=example,dc=com", REALM);

  /**
   * Returns kinit's exit code, where 0 means the keytab's keys obtained a ticket. The MEMORY:
   * cache leaves no ticket file behind. The relative krb5.conf path resolves against the working
   * directory, so the test must run from the module directory.
   */
  private static int kinit(File keytab, String principal) throws Exception {
    ProcessBuilder builder = new ProcessBuilder("kinit", "-c", "MEMORY:", "-k", "-t", keytab.getPath(), principal)
        .redirectErrorStream(true);
    builder.environment().put("KRB5_CONFIG", new File("../hosts/directory/krb5.conf").getAbsolutePath());
    Process kinit = builder.start();
    assertTrue(kinit.waitFor(30, TimeUnit.SECONDS));
    return kinit.exitValue();
  }

  @Test
  void principalsAddListKeytabResetAndDelete(@TempDir Path dir) throws Exception {
    // A base-36 millisecond stamp gives each run its own principal, so leftovers from a failed run
    // cannot collide.
    String uid = "kt" + Long.toString(System.currentTimeMillis(), 36) + "/localhost";
    String principal = uid + "@" + REALM;
    kadmin.addPrincipal(principal, "Initial-pw-1");
    try {
      assertEquals(Collections.singletonList(principal), kadmin.listPrincipals(uid));

      File first = dir.resolve("first.keytab").toFile();
      kadmin.generateKeytab(uid).write(first);
      assertEquals(0, kinit(first, principal));

      // After the change the new keytab must work and the first one must fail, which shows the
      // keys were replaced. Keytabs are generated by bare uid and by full principal, and both
      // forms are accepted.
      kadmin.changePassword(uid, "Changed-pw-2");
      File second = dir.resolve("second.keytab").toFile();
      kadmin.generateKeytab(principal).write(second);
      assertEquals(0, kinit(second, principal));
      assertNotEquals(0, kinit(first, principal));
    } finally {
      kadmin.delPrincipal(principal);
    }
    // Runs after the finally block, so it confirms the delete took effect.
    assertTrue(kadmin.listPrincipals(uid).isEmpty());
  }
}
