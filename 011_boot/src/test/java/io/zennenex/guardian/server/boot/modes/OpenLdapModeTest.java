/*
 * Starts Guardian in OPENLDAP mode with kadmin credentials and a KRB5_CONFIG that points at the
 * MIT KDC. It logs in as admin over the JSON API, then takes a fresh user through creation, keytab
 * download, lock and unlock, two password changes and deletion. After each step it runs kadmin
 * itself to see what the KDC now holds. Every step relies on the admin session cookie and on the
 * principal created at the start, so the order cannot change.
 */
package io.zennenex.guardian.server.boot.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * OPENLDAP mode (guardian.server.ldap.type=OPENLDAP): adding, locking, unlocking, resetting the
 * password of and deleting a user, and its keytab, go through the MIT kadmin command
 * (core/util/KerberosUtil) to the MIT KDC of hosts/mit-kdc (mit-kdc.sh start), realm
 * MIT.EXAMPLE.COM, admin guardian/admin.
 */
class OpenLdapModeTest {
  /**
   * The server's environment and each kadmin run get the same file, so both reach the same KDC.
   */
  private static final String KRB5_CONFIG =
      ChildProcess.ROOT.resolve("hosts/mit-kdc/krb5.conf").toString();

  @Test
  void usersAndKeytabsGoThroughKadmin() throws Exception {
    // For example, a clock ending in 123456 ms gives "mit123456". The name changes from run to
    // run, so an old principal rarely clashes.
    String user = "mit" + System.currentTimeMillis() % 1_000_000;
    String principal = user + "@MIT.EXAMPLE.COM";
    try (ChildProcess server = ChildProcess.guardian("openldap-mode", ChildProcess.freePort(),
        Map.of("guardian.server.ldap.type", "OPENLDAP",
            "guardian.kerberos.kadmin.name", "guardian/admin",
            "guardian.kerberos.kadmin.password", "secret"),
        Map.of(), Map.of("KRB5_CONFIG", KRB5_CONFIG))) {
      Browser admin = new Browser();
      String users = server.url + "/api/v1/users";
      // The session cookie stored here authorizes every later admin call.
      assertEquals(200, admin.json("POST", server.url + "/api/v1/login",
          "{\"username\":\"admin\",\"password\":\"Admin-Pw-2024\"}").statusCode());
      assertOk(admin.json("POST", users,
          "{\"userName\":\"" + user + "\",\"userPassword\":\"Mit-Pw-2024\"}"));
      // This checks the principal in the KDC itself, not just what Guardian reports.
      assertTrue(kadmin("guardian/admin", "secret", "getprinc " + user)
          .contains("Principal: " + principal));

      HttpResponse<String> keytab = admin.get(users + "/" + user + "/keytab");
      assertOk(keytab);
      assertTrue(keytab.body().contains(user) && keytab.body().contains("MIT.EXAMPLE.COM"));

      assertOk(admin.json("PUT", users + "/" + user + "/lock", null));
      // A locked principal shows the DISALLOW_ALL_TIX attribute, and unlocking must clear it.
      assertTrue(kadmin("guardian/admin", "secret", "getprinc " + user)
          .contains("DISALLOW_ALL_TIX"));
      assertOk(admin.json("PUT", users + "/" + user + "/unlock", null));
      assertFalse(kadmin("guardian/admin", "secret", "getprinc " + user)
          .contains("DISALLOW_ALL_TIX"));

      assertOk(admin.json("PUT", users + "/" + user + "/update_password",
          "{\"newPassword\":\"Mit-Pw-2025\"}"));
      // kadmin signs in as the user with the new password, so this passes only if the KDC took
      // that password.
      assertTrue(kadmin(user, "Mit-Pw-2025", "getprinc " + user)
          .contains("Principal: " + principal));
      // This password contains spaces, so the check below passes only if it reached the KDC whole.
      assertOk(admin.json("PUT", users + "/" + user + "/update_password",
          "{\"newPassword\":\"Mit Pw 2026\"}"));
      assertTrue(kadmin(user, "Mit Pw 2026", "getprinc " + user)
          .contains("Principal: " + principal));

      assertOk(admin.json("DELETE", users + "/" + user, null));
      // After deletion, getprinc reports that the principal does not exist.
      assertTrue(kadmin("guardian/admin", "secret", "getprinc " + user)
          .contains("Principal does not exist"));
    }
  }

  private static void assertOk(HttpResponse<String> response) {
    assertEquals(200, response.statusCode(), response.body());
  }

  /** Runs the kadmin command as the principal against the MIT KDC; its whole output. */
  private static String kadmin(String principal, String password, String query)
      throws Exception {
    // -w gives the password and -q runs one query. Merging stderr keeps error text in the returned
    // output.
    ProcessBuilder builder = new ProcessBuilder("kadmin", "-p", principal, "-w", password, "-q",
        query).redirectErrorStream(true);
    builder.environment().put("KRB5_CONFIG", KRB5_CONFIG);
    Process process = builder.start();
    // All output is read before waitFor. The exit code is ignored, and callers judge only by the
    // text.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return output;
  }
}
