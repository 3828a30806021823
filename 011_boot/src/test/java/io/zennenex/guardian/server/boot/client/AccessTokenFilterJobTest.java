package io.zennenex.guardian.server.boot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The access-token filter (006) as the server runs it (guardian.server.access.token.authentication
 * .enabled in guardian-site.xml): a request with a valid token and no session is served as the
 * token's owner; an unknown or expired token ends the request.
 */
class AccessTokenFilterJobTest extends GuardianServerTestBase {
  private static final String S = UUID.randomUUID().toString().substring(0, 8);

  /** GET with the token in the Guardian-Access-Token header, without a session. */
  private static HttpResponse<String> getWithHeader(String path, String token) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE_URL + path))
        .header("Guardian-Access-Token", token).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void validTokenServesTheOwnerOthersAreRefused() throws Exception {
    call("POST", "/api/v1/users", Map.of("userName", "f" + S, "userPassword", "User-Pw-2024"),
        login(ADMIN, ADMIN_PASSWORD));
    String owner = login("f" + S, "User-Pw-2024");
    String token = call("POST", "/api/v1/accessToken", Map.of("name", "f" + S), owner).json()
        .get("content").asText();
    String expired = call("POST", "/api/v1/accessToken",
        Map.of("name", "e" + S, "expiredTime", "2020-01-01T00:00:00.000+00:00"), owner).json()
        .get("content").asText();

    Reply byParameter = call("GET", "/api/v1/sessions/current?guardian_access_token=" + token, null, null);
    assertEquals(200, byParameter.status, byParameter.body);
    assertEquals("f" + S, byParameter.json().get("user").asText());
    HttpResponse<String> byHeader = getWithHeader("/api/v1/sessions/current", token);
    assertEquals(200, byHeader.statusCode(), byHeader.body());
    assertEquals("f" + S, JSON.readTree(byHeader.body()).get("user").asText());

    assertEquals(500, getWithHeader("/api/v1/sessions/current", "unknown-" + S).statusCode());
    assertEquals(500, call("GET", "/api/v1/sessions/current?guardian_access_token=" + expired,
        null, null).status);
  }
}
