package io.zennenex.guardian.server.boot.modes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Redis session storage (guardian.server.redis.http.session.storage.enabled) on a redis-server of
 * the test's own: a session made by one server process is valid in the next one, which runs with
 * the health check (guardian.server.redis.http.session.health.check) and, once Redis is down,
 * still gives container sessions.
 */
class RedisSessionModeTest {

  @Test
  void sessionOutlivesTheServerAndContainerSessionsServeWhenRedisIsDown() throws Exception {
    int port = ChildProcess.freePort();
    Map<String, String> settings = new HashMap<>();
    settings.put("guardian.server.redis.http.session.storage.enabled", "true");
    try (ChildProcess redis = ChildProcess.redis(ChildProcess.freePort())) {
      settings.put("guardian.server.redis.address", "127.0.0.1:" + redis.port);
      Browser browser = new Browser();
      String current = "http://127.0.0.1:" + port + "/api/v1/sessions/current";
      try (ChildProcess first = ChildProcess.guardian("redis-mode", port, settings, Map.of(),
          Map.of())) {
        assertEquals(200, login(browser, first).statusCode());
      }

      settings.put("guardian.server.redis.http.session.health.check", "true");
      try (ChildProcess second = ChildProcess.guardian("redis-mode-health", port, settings,
          Map.of(), Map.of())) {
        HttpResponse<String> kept = browser.get(current);
        assertEquals(200, kept.statusCode(), kept.body());
        assertTrue(kept.body().contains("\"user\":\"admin\""), kept.body());

        // Each request now waits for the Redis ping to fail, then gets a container session.
        redis.close();
        HttpResponse<String> loggedIn = login(new Browser(), second);
        assertEquals(200, loggedIn.statusCode(), loggedIn.body());
        assertTrue(loggedIn.body().contains("\"user\":\"admin\""), loggedIn.body());
        assertTrue(loggedIn.headers().firstValue("Set-Cookie").orElse("")
            .startsWith("GUARDIAN_SESSIONID="), loggedIn.headers().toString());
      }
    }
  }

  private static HttpResponse<String> login(Browser browser, ChildProcess server)
      throws Exception {
    return browser.json("POST", server.url + "/api/v1/login",
        "{\"username\":\"admin\",\"password\":\"Admin-Pw-2024\"}");
  }
}
