package io.zennenex.guardian.server.boot.modes;

import static io.zennenex.guardian.server.boot.modes.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * CAS mode (guardian.server.cas.authentication.enabled) against the CAS stand-in (stubs/cas),
 * which checks passwords against the directory: a browser is sent to the CAS login, comes back
 * with a service ticket the server validates, and has a session until /logoutCAS.
 */
class CasModeTest {

  @Test
  void browserSignsInAtCasAndLogsOut() throws Exception {
    int casPort = ChildProcess.freePort();
    int port = ChildProcess.freePort();
    String cas = "http://127.0.0.1:" + casPort + "/cas";
    // The trailing slash matters: the login redirect must carry this exact value URL-encoded, and
    // the ticket redirect must start with it.
    String service = "http://127.0.0.1:" + port + "/";
    try (ChildProcess casServer = ChildProcess.standIn("cas", "cas-server-stub", casPort,
             "--ldap-url=ldap://127.0.0.1:10389");
         ChildProcess server = ChildProcess.guardian("cas-mode", port, Map.of(
             "guardian.server.cas.authentication.enabled", "true",
             "guardian.server.cas.server.url.prefix", cas,
             "guardian.server.cas.server.login.url", cas + "/login",
             "guardian.server.cas.service.url", service), Map.of(), Map.of())) {
      Browser browser = new Browser();
      String current = server.url + "/api/v1/sessions/current";
      // With X-Requested-With set, an anonymous request gets 401. The same request without the
      // header, sent next, gets a redirect to the CAS login instead.
      assertEquals(401, browser.get(current, "X-Requested-With", "XMLHttpRequest").statusCode());

      HttpResponse<String> toLogin = browser.get(current);
      assertEquals(cas + "/login?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8),
          location(toLogin));
      assertEquals(200, browser.follow(toLogin).statusCode());
      HttpResponse<String> back = browser.post(cas + "/login",
          Map.of("username", "admin", "password", "Admin-Pw-2024", "service", service));
      assertTrue(location(back).startsWith(service + "?ticket=ST-"), location(back));
      // The response is not checked. What matters is the session cookie the server sets after it
      // validates the ticket.
      browser.follow(back);

      HttpResponse<String> session = browser.get(current);
      assertEquals(200, session.statusCode(), session.body());
      assertTrue(session.body().contains("\"user\":\"admin\""), session.body());

      HttpResponse<String> logout = browser.get(server.url + "/api/v1/logoutCAS");
      assertEquals(cas + "/logout", location(logout));
      assertEquals(200, browser.follow(logout).statusCode());
      assertEquals(401, browser.get(current, "X-Requested-With", "XMLHttpRequest").statusCode());
      // The CAS sign-in is over too: the login form again, not a new ticket.
      assertEquals(200, browser.get(location(browser.get(current))).statusCode());
    }
  }
}
