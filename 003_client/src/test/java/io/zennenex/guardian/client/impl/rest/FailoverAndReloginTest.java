/*
 * Exercises the REST client against a JDK HttpServer on loopback. Its handler logs every request
 * as method, raw path, query and body, then answers with the current canned reply. One test shows
 * the client skipping a closed port and logging in again after the session changes. Another shows
 * error 61000 when no listed server answers. A third checks the paths and bodies the V2 client
 * sends. Each test starts and stops its own server.
 */
package io.zennenex.guardian.client.impl.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.zennenex.guardian.client.v2.GuardianClientV2;
import io.zennenex.guardian.client.v2.GuardianClientV2Factory;
import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A loopback HTTP server on one port and a closed port listed before it. The server issues a
 * session cookie on POST /api/v1/login and answers 401 to requests without the current session.
 */
class FailoverAndReloginTest {
  /**
   * The guardian.test.host system property can replace the loopback address.
   */
  private static final String LOOPBACK = System.getProperty("guardian.test.host", "127.0.0.1");

  private HttpServer server;
  /**
   * These fields are written by the server's handler thread and read by the test thread, hence a
   * copy-on-write list and volatile fields.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private volatile String session = "none";
  private volatile int sessions;
  private volatile String answer = "{}";

  @BeforeEach
  void start() throws IOException {
    // Port 0 lets the system pick a free port.
    server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getRawPath();
    String query = exchange.getRequestURI().getRawQuery();
    // Entries look like "GET /api/v1/users/u%201?revision=1", or a POST followed by its JSON body.
    requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
        + (body.isEmpty() ? "" : " " + body));
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    int status = 200;
    String reply = answer;
    if (path.equals("/api/v1/login")) {
      // Each login issues a new session id, s1, then s2, and so on, so the client must send the
      // latest cookie.
      session = "s" + (++sessions);
      exchange.getResponseHeaders().add("Set-Cookie", "GUARDIAN_SESSIONID=" + session + "; Path=/");
      reply = "{}";
    } else if (cookie == null || !cookie.contains("GUARDIAN_SESSIONID=" + session)) {
      status = 401;
      reply = "{\"returnCode\":401,\"errorMessage\":\"Login is required\",\"detailMessage\":\"\"}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /**
   * Binds a free port and closes it at once, leaving a port that refuses connections.
   */
  private static int closedPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private String baseUrl() {
    return "http://" + LOOPBACK + ":" + server.getAddress().getPort();
  }

  private GuardianConfiguration conf() throws IOException {
    GuardianConfiguration conf = new GuardianConfiguration(false);
    // The closed port is listed first, separated by ';', so every request must fail over to the
    // live server.
    conf.set(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname,
        LOOPBACK + ":" + closedPort() + ";" + LOOPBACK + ":" + server.getAddress().getPort());
    conf.set(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname, "admin");
    conf.set(GuardianVars.GUARDIAN_CONNECTION_PASSWORD.varname, "pw");
    conf.set(GuardianVars.GUARDIAN_KERBEROS_REALM.varname, "TDH");
    // Caching and heartbeats are off, so each call reaches the server and the log holds only the
    // calls under test.
    conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_CACHE_ENABLED.varname, false);
    conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);
    return conf;
  }

  @Test
  void clientFailsOverToTheAnsweringServerAndLogsInAgainWhenTheSessionIsGone() throws Exception {
    answer = "{\"userName\":\"u 1\"}";
    RestClientImpl client = new RestClientImpl(conf());
    assertEquals("u 1", client.getUser("u 1").getUserName());

    // The expected log shows the effect: the first GET succeeds with s1. The next GET gets 401, so
    // the client logs in again, receives s2 and repeats the GET.
    session = "expired";
    assertEquals("u 1", client.getUser("u 1").getUserName());

    assertEquals(Arrays.asList(
        "POST /api/v1/login {\"username\":\"admin\",\"password\":\"pw\",\"isSystem\":false}",
        "GET /api/v1/users/u%201?revision=1",
        "GET /api/v1/users/u%201?revision=1",
        "POST /api/v1/login {\"username\":\"admin\",\"password\":\"pw\",\"isSystem\":false}",
        "GET /api/v1/users/u%201?revision=1"), requests);
    client.close();
  }

  @Test
  void requestFailsWith61000WhenNoServerAnswers() throws IOException {
    // Both URLs are closed ports. Timeouts are 1000 ms, with 2 connections per route and 4 in
    // total.
    RestClient restClient = new RestClient(
        Arrays.asList("http://" + LOOPBACK + ":" + closedPort(), "http://" + LOOPBACK + ":" + closedPort()),
        1000, 1000, 1000L, 2, 4, 1000L);
    GuardianClientException e = assertThrows(GuardianClientException.class,
        () -> restClient.get("/api/v1/health", new TypeReference<Map<String, Object>>() {}));
    assertEquals(61000, e.getReturnCode());
    // Both servers fail; the cause carries the other attempt's failure as its one suppressed
    // exception.
    assertEquals(1, e.getCause().getSuppressed().length);
  }

  @Test
  void clientV2UsesTheUserEndpoints() throws Exception {
    GuardianClientV2 client = GuardianClientV2Factory.getInstance(conf());
    answer = "[{\"userName\":\"u1\"},{\"userName\":\"hive@OTHER\"}]";
    // "u1" takes the configured realm TDH, while "hive@OTHER" keeps its own realm.
    assertEquals(Arrays.asList("u1@TDH", "hive@OTHER"), client.getKrb5Principals("u"));
    answer = "KT";
    assertArrayEquals("KT".getBytes(StandardCharsets.UTF_8), client.generateKeytab("hive/h1@TDH"));
    client.resetUserPassword("u1", "new pw");

    // Only one login appears, because no call in this test got a 401.
    assertEquals(Arrays.asList(
        "POST /api/v1/login {\"username\":\"admin\",\"password\":\"pw\",\"isSystem\":false}",
        "GET /api/v1/users?searchVal=u",
        "GET /api/v1/users/hive/h1%40TDH/keytab",
        "PUT /api/v1/users/u1/update_password {\"newPassword\":\"new pw\"}"), requests);
  }
}
