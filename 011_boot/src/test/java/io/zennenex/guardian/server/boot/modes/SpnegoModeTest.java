/*
 * Starts a Guardian server with the SPNEGO filter and runs the whole Negotiate exchange against
 * the directory's KDC. The test registers HTTP/localhost, writes its keys to a temporary keytab
 * that the server is given, and expects a request without credentials to get a 401 challenge. It
 * then sends a token that spnegoToken makes by logging in as the administrator with a password and
 * starting a GSS context toward HTTP@localhost.
 */
package io.zennenex.guardian.server.boot.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.core.util.KadminUtil;
import io.zennenex.guardian.utils.Kadmin;
import io.zennenex.guardian.utils.KeytabUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/**
 * SPNEGO login (/api/v1/login/spnego with guardian.server.spnego.auth.filter.class) with the
 * keytab of HTTP/localhost and a ticket of the administrator, both from the directory's KDC.
 */
class SpnegoModeTest {

  @Test
  void ticketFromTheKdcLogsIn() throws Exception {
    // Set in this JVM so that the Krb5LoginModule in spnegoToken finds the directory's realm and
    // KDC, since refreshKrb5Config makes it reload this file.
    System.setProperty("java.security.krb5.conf",
        ChildProcess.ROOT.resolve("hosts/directory/krb5.conf").toString());
    Kadmin kadmin = KadminUtil.createKadminLocal();
    try {
      // The password is random and never used again, because the server authenticates with the
      // keys exported to the keytab.
      kadmin.addPrincipal("HTTP/localhost", UUID.randomUUID() + "-Aa1");
    } catch (LdapEntryAlreadyExistsException e) {
      // made by an earlier run: its keys serve as well
    }
    // The finally block removes this temporary file whether or not the server starts.
    Path keytab = Files.createTempFile("http-localhost", ".keytab");
    KeytabUtil keytabUtil = new KeytabUtil();
    keytabUtil.setKeytabEntries(kadmin.generateKeytab("HTTP/localhost").getEntries());
    keytabUtil.write(keytab.toFile());

    try (ChildProcess server = ChildProcess.guardian("spnego-mode", ChildProcess.freePort(), Map.of(
        "guardian.server.spnego.auth.filter.class",
        "io.zennenex.guardian.plugins.filter.SpnegoAuthFilter",
        "guardian.server.spnego.keytab", keytab.toString()), Map.of(), Map.of())) {
      Browser browser = new Browser();
      String login = server.url + "/api/v1/login/spnego";
      HttpResponse<String> challenge = browser.get(login);
      // With no Authorization header, the filter must answer with a bare Negotiate challenge, the
      // first leg of the exchange.
      assertEquals(401, challenge.statusCode());
      assertEquals("Negotiate", challenge.headers().firstValue("WWW-Authenticate").orElse(null));

      HttpResponse<String> loggedIn = browser.get(login,
          "Authorization", "Negotiate " + spnegoToken("admin", "Admin-Pw-2024", "HTTP@localhost"));
      assertEquals(200, loggedIn.statusCode(), loggedIn.body());
      assertTrue(loggedIn.body().contains("\"user\":\"admin\""), loggedIn.body());
      // Asked with the same Browser as the login, so it shows admin only if that browser carries
      // the session the login set.
      HttpResponse<String> session = browser.get(server.url + "/api/v1/sessions/current");
      assertTrue(session.body().contains("\"user\":\"admin\""), session.body());
    } finally {
      Files.deleteIfExists(keytab);
    }
  }

  /** The first SPNEGO token of a client that logs in to the KDC with its password. */
  private static String spnegoToken(String user, String password, String service)
      throws Exception {
    // Returns the same single Kerberos entry for any name, so no JAAS file is needed.
    // useTicketCache false forces a login with the password from the callbacks below.
    Configuration jaas = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            Map.of("refreshKrb5Config", "true", "useTicketCache", "false"))};
      }
    };
    LoginContext login = new LoginContext("client", new Subject(), callbacks -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(user);
        } else if (callback instanceof PasswordCallback) {
          ((PasswordCallback) callback).setPassword(password.toCharArray());
        }
      }
    }, jaas);
    login.login();
    // The GSS calls run as the logged-in Subject so the context can find the Kerberos credentials
    // that login.login() stored there.
    byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
      GSSManager manager = GSSManager.getInstance();
      // 1.3.6.1.5.5.2 is the SPNEGO mechanism. The host-based name HTTP@localhost maps to the
      // HTTP/localhost principal added above.
      GSSContext context = manager.createContext(
          manager.createName(service, GSSName.NT_HOSTBASED_SERVICE),
          new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      try {
        // Empty input asks only for the initial token. No server reply is ever fed back, so the
        // context is disposed at once.
        return context.initSecContext(new byte[0], 0, 0);
      } finally {
        context.dispose();
      }
    });
    return Base64.getEncoder().encodeToString(token);
  }
}
