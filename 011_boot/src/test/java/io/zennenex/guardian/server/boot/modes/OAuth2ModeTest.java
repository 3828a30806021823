package io.zennenex.guardian.server.boot.modes;

import static io.zennenex.guardian.server.boot.modes.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.federation.utils.oauth2.common.fetcher.OAuth2TokenFetcher;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2ClientCredentialWrapper;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;

/**
 * OAuth2 mode (guardian.server.authentication.oauth2.enabled and oauth2-configuration.yml) against
 * the OAuth2 stand-in (stubs/oauth2) of tenant t1, which checks passwords against the directory:
 * the redirection and processing filters sign a browser in by authorization code, the bearer
 * filter lets a token fetched with 002's OAuth2TokenFetcher in, and /logoutCAS signs out there too.
 */
class OAuth2ModeTest {

  @Test
  void browserSignsInByCodeBearerTokenIsAcceptedAndLogoutEndsBoth() throws Exception {
    int oauth2Port = ChildProcess.freePort();
    String base = "http://127.0.0.1:" + oauth2Port;
    String tenant = "/oauth2/v1/tenants/t1/";
    String yml = "client:\n  id: guardian\n  secret: guardian-secret\n"
        + "server:\n  base-urls: " + base + "\n  endpoint:\n"
        + "    authcode: " + tenant + "authorize\n    token: " + tenant + "token\n"
        + "    validation: " + tenant + "check_token\n    logout: " + tenant + "logout\n";
    try (ChildProcess oauth2 = ChildProcess.standIn("oauth2", "oauth2-server-stub", oauth2Port,
             "--clients=guardian:guardian-secret", "--ldap-url=ldap://127.0.0.1:10389");
         ChildProcess server = ChildProcess.guardian("oauth2-mode", ChildProcess.freePort(),
             Map.of("guardian.server.authentication.oauth2.enabled", "true"),
             Map.of("oauth2-configuration.yml", yml), Map.of())) {
      Browser browser = new Browser();
      String current = server.url + "/api/v1/sessions/current";

      HttpResponse<String> toLogin = browser.get(current);
      assertTrue(location(toLogin).startsWith(base + tenant + "authorize?client_id=guardian"),
          location(toLogin));
      Map<String, String> form = query(location(toLogin));
      form.put("username", "admin");
      form.put("password", "Admin-Pw-2024");
      HttpResponse<String> signedIn = browser.follow(browser.post(base + tenant + "authorize", form));
      assertEquals(current, signedIn.uri().toString());
      assertEquals(200, signedIn.statusCode(), signedIn.body());
      // admin#t1 at the OAuth2 server is admin here
      assertTrue(signedIn.body().contains("\"user\":\"admin\""), signedIn.body());

      // A client application's code, exchanged by 002's fetcher, and its token as a bearer
      String redirect = "http://127.0.0.1/app";
      String code = query(location(browser.get(base + tenant + "authorize?client_id=guardian"
          + "&response_type=code&redirect_uri=" + redirect))).get("code");
      String token = new OAuth2TokenFetcher(new String[] {base}, tenant + "token",
          new OAuth2ClientCredentialWrapper("guardian", "guardian-secret"), code, redirect)
          .fetch().getAccessToken();
      Browser client = new Browser();
      HttpResponse<String> bearer = client.get(current, "Authorization", "Bearer " + token);
      assertEquals(200, bearer.statusCode(), bearer.body());
      assertTrue(bearer.body().contains("\"user\":\"admin\""), bearer.body());
      assertEquals(401, client.get(current, "Authorization", "Bearer unknown").statusCode());

      HttpResponse<String> logout = browser.get(server.url + "/api/v1/logoutCAS");
      assertTrue(location(logout).startsWith(base + tenant + "logout?client_id=guardian"),
          location(logout));
      // Back at the server without a session, and signed out at the OAuth2 server: its login form
      HttpResponse<String> after = browser.follow(logout);
      assertEquals(base + tenant + "authorize", after.uri().toString().split("\\?")[0]);
      assertEquals(200, after.statusCode());
    }
  }

  private static Map<String, String> query(String url) {
    Map<String, String> values = new java.util.HashMap<>();
    URLEncodedUtils.parse(URI.create(url), java.nio.charset.StandardCharsets.UTF_8)
        .forEach(pair -> values.put(pair.getName(), pair.getValue()));
    return values;
  }
}
