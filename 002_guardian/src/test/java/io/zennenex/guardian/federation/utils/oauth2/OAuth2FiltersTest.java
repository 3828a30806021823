package io.zennenex.guardian.federation.utils.oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AccessTokenAuthFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AuthProcessingFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RedirectionFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RequestWrapperFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The OAuth2 filters as the server registers them, talking to a tiny OAuth2 server on loopback
 * through a base URL list whose first entry is dead, so every call fails over.
 */
class OAuth2FiltersTest {
  private static final String BASIC_APP = "Basic " + Base64.getEncoder().encodeToString("app:pw".getBytes(UTF_8));
  private static final List<String> SEEN = new ArrayList<>();
  private static HttpServer server;
  private static String baseUrls;

  @BeforeAll
  static void startServer() throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    server.createContext("/", OAuth2FiltersTest::answer);
    server.start();
    try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
      baseUrls = "http://" + loopback.getHostAddress() + ":" + closed.getLocalPort() + ", http://"
          + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  /** Token "good" belongs to alice of tenant ACME; any other token is rejected. */
  private static void answer(HttpExchange exchange) throws IOException {
    String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    synchronized (SEEN) {
      SEEN.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("Authorization") + " " + form);
    }
    int status = 200;
    String reply;
    if (form.startsWith("grant_type=authorization_code&code=c0de&")) {
      reply = "{\"access_token\":\"good\",\"refresh_token\":\"r1\"}";
    } else if (form.equals("token=good")) {
      reply = "{\"user_name\":\"alice#ACME\",\"scope\":\"read\"}";
    } else {
      status = 400;
      reply = "{\"error\":\"invalid_token\"}";
    }
    byte[] bytes = reply.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static MockFilterConfig config(String... pairs) {
    MockFilterConfig config = new MockFilterConfig();
    config.addInitParameter("baseUrls", baseUrls);
    config.addInitParameter("clientId", "app");
    config.addInitParameter("clientSecret", "pw");
    config.addInitParameter("userInfoEndpoint", "/oauth/tenants/acme/check_token");
    for (int i = 0; i < pairs.length; i += 2) {
      config.addInitParameter(pairs[i], pairs[i + 1]);
    }
    return config;
  }

  @Test
  void bearerTokenGivesTheRequestItsUserAndABadTokenGets401() throws Exception {
    OAuth2AccessTokenAuthFilter filter = new OAuth2AccessTokenAuthFilter();
    filter.init(config("useSession", "false"));
    OAuth2RequestWrapperFilter wrapper = new OAuth2RequestWrapperFilter();
    List<String> users = new ArrayList<>();

    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/users");
    request.addHeader("Authorization", "Bearer good");
    filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> wrapper.doFilter(req, res,
        (wrapped, r) -> users.add(((HttpServletRequest) wrapped).getRemoteUser())));
    // The tenant named in the validation endpoint is stripped from the user name.
    assertEquals(List.of("alice"), users);
    assertEquals("true", request.getAttribute("_const_oauth2_skip_redirection_"));
    Assertion assertion = (Assertion) request.getAttribute("_const_oauth2_assertion_");
    assertEquals("good", assertion.getCredentials().getAuthCredential());
    assertEquals("POST /oauth/tenants/acme/check_token " + BASIC_APP + " token=good", SEEN.get(SEEN.size() - 1));

    MockHttpServletRequest bad = new MockHttpServletRequest("GET", "/api/v1/users");
    bad.addHeader("Authorization", "Bearer forged");
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter.doFilter(bad, response, (req, res) -> fail("a bad token went through"));
    assertEquals(401, response.getStatus());
  }

  @Test
  void browserIsSentToSignInAndComesBackSignedIn() throws Exception {
    OAuth2RedirectionFilter redirection = new OAuth2RedirectionFilter();
    MockFilterConfig redirectionConfig = new MockFilterConfig();
    redirectionConfig.addInitParameter("baseUrls", "https://sso.example");
    redirectionConfig.addInitParameter("authorizationEndpoint", "oauth/authorize");
    redirectionConfig.addInitParameter("clientId", "app");
    redirection.init(redirectionConfig);

    MockHttpServletRequest first = new MockHttpServletRequest("GET", "/ui");
    first.setQueryString("tab=1");
    MockHttpServletResponse firstResponse = new MockHttpServletResponse();
    redirection.doFilter(first, firstResponse, (req, res) -> fail("not signed in yet"));
    String state = (String) first.getSession().getAttribute("_const_oauth2_state_");
    assertEquals("https://sso.example/oauth/authorize?client_id=app&redirect_uri="
        + "http%3A%2F%2Flocalhost%2Fui%3Ftab%3D1&response_type=code&state=" + state,
        firstResponse.getRedirectedUrl());

    OAuth2AuthProcessingFilter processing = new OAuth2AuthProcessingFilter();
    processing.init(config("tokenEndpoint", "oauth/token"));
    MockHttpServletRequest back = new MockHttpServletRequest("GET", "/ui");
    back.setSession(first.getSession());
    back.setQueryString("tab=1&code=c0de&state=" + state);
    back.addParameter("code", "c0de");
    back.addParameter("state", state);
    MockHttpServletResponse backResponse = new MockHttpServletResponse();
    processing.doFilter(back, backResponse, (req, res) -> fail("should redirect"));

    assertTrue(SEEN.contains("POST /oauth/token " + BASIC_APP + " grant_type=authorization_code"
        + "&code=c0de&redirect_uri=http%3A%2F%2Flocalhost%2Fui%3Ftab%3D1"), SEEN.toString());
    assertEquals("http://localhost/ui?tab=1", backResponse.getRedirectedUrl());
    assertEquals("alice", ((Assertion) back.getSession().getAttribute("_const_oauth2_assertion_")).getName());

    // a code brought by a browser whose session never stored a state is not taken
    MockHttpServletRequest foreign = new MockHttpServletRequest("GET", "/ui");
    foreign.setQueryString("code=c0de");
    foreign.addParameter("code", "c0de");
    MockHttpServletResponse foreignResponse = new MockHttpServletResponse();
    processing.doFilter(foreign, foreignResponse, (req, res) -> fail("a foreign code went through"));
    assertEquals(401, foreignResponse.getStatus());
  }
}
