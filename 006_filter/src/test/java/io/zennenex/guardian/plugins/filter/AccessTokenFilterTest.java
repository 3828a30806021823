/*
 * Runs AccessTokenFilter against a local HTTP server that answers token checks. A request with a
 * token must be verified by that server and forwarded as its owner. A request without a token must
 * pass down the chain as the same object.
 */
package io.zennenex.guardian.plugins.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockRequestDispatcher;

class AccessTokenFilterTest {
  /**
   * The system property guardian.test.host can replace the default loopback host.
   */
  private static final String LOOPBACK = System.getProperty("guardian.test.host", "127.0.0.1");

  @Test
  void requestWithAVerifiedTokenIsForwardedAsTheTokenOwner() throws Exception {
    AtomicReference<String> verified = new AtomicReference<>();
    // Port 0 lets the system pick a free port. The filter reads that port below.
    HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    // Each path gets "{}", except the verify path, which records the body and names alice as the
    // owner.
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
      if (exchange.getRequestURI().getPath().equals("/api/v1/verifyAccessToken")) {
        verified.set(body);
        reply = "{\"owner\":\"alice\"}".getBytes(StandardCharsets.UTF_8);
      }
      // The declared length must match the reply bytes for the client to read the whole body.
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    try {
      MockFilterConfig config = new MockFilterConfig();
      // The filter is given the server as host:port.
      config.addInitParameter(AccessTokenFilter.GUARDIAN_SERVER_ADDR, LOOPBACK + ":" + server.getAddress().getPort());
      AccessTokenFilter filter = new AccessTokenFilter();
      filter.init(config);

      AtomicReference<ServletRequest> forwarded = new AtomicReference<>();
      // getRequestDispatcher is overridden to capture the request the filter forwards, which is
      // not the original request.
      MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/users") {
        @Override
        public RequestDispatcher getRequestDispatcher(String path) {
          return new MockRequestDispatcher(path) {
            @Override
            public void forward(ServletRequest req, javax.servlet.ServletResponse rsp) {
              forwarded.set(req);
              // The parent call records the forward path on the response, and the test checks it
              // below.
              super.forward(req, rsp);
            }
          };
        }
      };
      request.setServletPath("/api/v1/users");
      request.addHeader("Guardian-Access-Token", "tok-1");
      // The client address is sent to the server as srcPattern.
      request.setRemoteAddr("10.0.0.7");
      MockHttpServletResponse response = new MockHttpServletResponse();
      filter.doFilter(request, response, new MockFilterChain());

      // Both the token and the client address must be in the body sent to the server.
      assertTrue(verified.get().contains("\"content\":\"tok-1\"") && verified.get().contains("\"srcPattern\":\"10.0.0.7\""),
          verified.get());
      HttpServletRequest asOwner = (HttpServletRequest) forwarded.get();
      // The forwarded request reports the token owner as both remote user and principal.
      assertEquals("alice", asOwner.getRemoteUser());
      assertEquals("alice", asOwner.getUserPrincipal().getName());
      assertEquals("/api/v1/users", response.getForwardedUrl());

      // Without a token the request goes down the chain as it is.
      MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/api/v1/users");
      MockFilterChain chain = new MockFilterChain();
      filter.doFilter(plain, new MockHttpServletResponse(), chain);
      // Getting back the same object shows the request was not wrapped.
      assertSame(plain, chain.getRequest());
    } finally {
      // Stops the server without waiting, even when an assertion failed.
      server.stop(0);
    }
  }
}
