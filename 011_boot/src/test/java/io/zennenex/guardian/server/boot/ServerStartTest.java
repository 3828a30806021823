package io.zennenex.guardian.server.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * The server starts against the hosts and answers: login, health, the login the interceptor asks
 * for, and the administrative rights the managers check.
 */
class ServerStartTest extends GuardianServerTestBase {

  @Test
  void administratorLogsInSeesHealthAndListsUsers() throws Exception {
    String cookie = login(ADMIN, ADMIN_PASSWORD);

    Reply health = call("GET", "/api/v1/health", null, cookie);
    assertEquals(200, health.status);
    assertEquals("UP", health.json().get("status").asText(), health.body);

    Reply users = call("GET", "/api/v1/users", null, cookie);
    assertEquals(200, users.status, users.body);
    assertTrue(users.body.contains("\"userName\":\"admin\""), users.body);
  }

  @Test
  void apiWithoutLoginGets401() throws Exception {
    Reply reply = call("GET", "/api/v1/users", null, null);
    assertEquals(401, reply.status);
    assertEquals(401, reply.json().get("returnCode").asInt());
  }

  @Test
  void userWithoutAdminRightsGets403() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    // The user stays in the directory between runs; a second add is refused, which is fine here.
    call("POST", "/api/v1/users", JSON.createObjectNode().put("userName", "plain-user")
        .put("userPassword", "Plain-Pw-2024"), admin);
    String plain = login("plain-user", "Plain-Pw-2024");

    Reply reply = call("GET", "/api/v1/users", null, plain);
    assertEquals(403, reply.status, reply.body);
    JsonNode error = reply.json();
    assertEquals(403, error.get("returnCode").asInt());
  }
}
