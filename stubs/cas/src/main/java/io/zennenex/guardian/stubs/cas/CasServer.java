/*
 * A stand-in for a CAS sign-in server, written from its callers: the CAS client 3.6.4 filters that
 * 011_boot's FilterConfiguration registers (AuthenticationFilter redirects to /login,
 * Cas30ProxyReceivingTicketValidationFilter validates at /p3/proxyValidate, SingleSignOutFilter
 * receives logout requests) and AuthenticationController's /logoutCAS (redirects to /logout). It
 * is not a CAS server: no proxy tickets, no renew or gateway, no service registry.
 */
package io.zennenex.guardian.stubs.cas;

import static io.zennenex.guardian.stubs.cas.Exchanges.cookie;
import static io.zennenex.guardian.stubs.cas.Exchanges.escape;
import static io.zennenex.guardian.stubs.cas.Exchanges.newId;
import static io.zennenex.guardian.stubs.cas.Exchanges.parse;
import static io.zennenex.guardian.stubs.cas.Exchanges.readBody;
import static io.zennenex.guardian.stubs.cas.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves, under /cas: {@code /login} (GET shows a login form, or with a sign-in cookie sends the
 * browser back to the service with a new service ticket; POST checks the user's password and does
 * the same), {@code /p3/proxyValidate} (CAS 3.0 XML answer; a ticket is good once, for the service
 * it was issued to, for five minutes) and {@code /logout} (ends the sign-in and posts a SAML logout
 * request for each ticket it issued to that ticket's service, as CAS single sign-out does).
 *
 * <p>Run: {@code java -jar cas-server-stub.jar [--host=127.0.0.1] [--port=8393]
 * --ldap-url=ldap://127.0.0.1:10389}
 */
public class CasServer {

  static final String COOKIE = "CASTGC";
  private static final long TICKET_LIFETIME_MS = 5 * 60 * 1000L;

  private final HttpServer http;
  private final Passwords passwords;
  /** Sign-ins (ticket-granting tickets) by the id in the browser's cookie. */
  private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
  /** Service tickets not yet validated. */
  private final Map<String, ServiceTicket> tickets = new ConcurrentHashMap<>();

  public CasServer(String host, int port, Passwords passwords) throws IOException {
    this.passwords = passwords;
    http = HttpServer.create(new InetSocketAddress(host, port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/cas/login", exchange -> handle(exchange, this::login));
    http.createContext("/cas/logout", exchange -> handle(exchange, this::logout));
    http.createContext("/cas/p3/proxyValidate", exchange -> handle(exchange, this::validate));
  }

  public void start() {
    http.start();
  }

  /** The URL prefix the server's guardian.server.cas.server.url.prefix names. */
  public String getUrlPrefix() {
    InetSocketAddress address = http.getAddress();
    return "http://" + address.getHostString() + ":" + address.getPort() + "/cas";
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> options = new HashMap<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (!arg.startsWith("--") || eq < 0) {
        throw new IllegalArgumentException("Options are --name=value: " + arg);
      }
      options.put(arg.substring(2, eq), arg.substring(eq + 1));
    }
    Passwords passwords = new Passwords(options.get("ldap-url"));
    CasServer server = new CasServer(options.getOrDefault("host", "127.0.0.1"),
        Integer.parseInt(options.getOrDefault("port", "8393")), passwords);
    server.start();
    System.out.println("CAS stand-in at " + server.getUrlPrefix());
  }

  private void login(HttpExchange exchange) throws IOException {
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    String service = query.get("service");
    SignIn signIn;
    if ("POST".equals(exchange.getRequestMethod())) {
      Map<String, String> form = parse(readBody(exchange));
      service = form.getOrDefault("service", service);
      String user = form.get("username");
      if (!passwords.check(user, form.get("password"))) {
        page(exchange, 401, loginForm(service, "Wrong user name or password."));
        return;
      }
      String id = "TGT-" + newId();
      signIn = new SignIn(user);
      signIns.put(id, signIn);
      exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/cas; HttpOnly");
    } else {
      String id = cookie(exchange, COOKIE);
      signIn = id == null ? null : signIns.get(id);
      if (signIn == null) {
        page(exchange, 200, loginForm(service, null));
        return;
      }
    }
    String ticket = "ST-" + newId();
    tickets.put(ticket, new ServiceTicket(signIn.user, withoutSessionId(service)));
    signIn.issued.put(ticket, service);
    redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
  }

  private void validate(HttpExchange exchange) throws IOException {
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    String ticket = query.get("ticket");
    String service = query.get("service");
    String body;
    // A ticket is good for one validation, whatever its outcome.
    ServiceTicket issued = tickets.remove(ticket);
    if (issued == null || issued.expiresAt < System.currentTimeMillis()) {
      body = failure("INVALID_TICKET", "Ticket '" + ticket + "' not recognized");
    } else if (!issued.service.equals(withoutSessionId(service))) {
      body = failure("INVALID_SERVICE",
          "Ticket '" + ticket + "' does not match supplied service. The original service was '"
              + issued.service + "' and the supplied service was '" + service + "'.");
    } else {
      body = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
          + "  <cas:authenticationSuccess>\n"
          + "    <cas:user>" + escape(issued.user) + "</cas:user>\n"
          + "  </cas:authenticationSuccess>\n"
          + "</cas:serviceResponse>\n";
    }
    send(exchange, 200, "application/xml;charset=UTF-8", body);
  }

  private void logout(HttpExchange exchange) throws IOException {
    String id = cookie(exchange, COOKIE);
    SignIn signIn = id == null ? null : signIns.remove(id);
    if (signIn != null) {
      signIn.issued.forEach((ticket, service) -> sendLogoutRequest(service, signIn.user, ticket));
    }
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/cas; Max-Age=0");
    page(exchange, 200, "<p>Signed out.</p>");
  }

  /**
   * The back-channel single sign-out request: a form POST of a SAML LogoutRequest naming the
   * service ticket, which the service's SingleSignOutFilter maps to the session to end. A service
   * that does not answer is skipped.
   */
  private static void sendLogoutRequest(String service, String user, String ticket) {
    String message = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
        + " ID=\"" + "LR-" + newId() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\">"
        + "<saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + escape(user)
        + "</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex>"
        + "</samlp:LogoutRequest>";
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(("logoutRequest=" + URLEncoder.encode(message, StandardCharsets.UTF_8))
            .getBytes(StandardCharsets.UTF_8));
      }
      connection.getResponseCode();
      connection.disconnect();
    } catch (IOException e) {
      System.err.println("Logout request to " + service + " failed: " + e);
    }
  }

  /**
   * A service URL without the ";jsessionid=..." a servlet container adds when it rewrites URLs
   * (the CAS client's validation filter passes the service through encodeURL), as CAS servers
   * compare services.
   */
  private static String withoutSessionId(String service) {
    int start = service.toLowerCase().indexOf(";jsessionid=");
    if (start < 0) {
      return service;
    }
    int query = service.indexOf('?', start);
    return service.substring(0, start) + (query < 0 ? "" : service.substring(query));
  }

  private static String loginForm(String service, String error) {
    return "<h1>Sign in</h1>"
        + (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
        + "<form method=\"post\" action=\"/cas/login\">"
        + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service == null ? "" : service)
        + "\"><label>User name <input name=\"username\"></label>"
        + "<label>Password <input type=\"password\" name=\"password\"></label>"
        + "<button type=\"submit\">Sign in</button></form>";
  }

  private static String failure(String code, String message) {
    return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n"
        + "  <cas:authenticationFailure code=\"" + code + "\">" + escape(message)
        + "</cas:authenticationFailure>\n"
        + "</cas:serviceResponse>\n";
  }

  private interface Handler {
    void handle(HttpExchange exchange) throws IOException;
  }

  private static void handle(HttpExchange exchange, Handler handler) throws IOException {
    try {
      handler.handle(exchange);
    } catch (RuntimeException e) {
      send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private static void page(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "text/html;charset=UTF-8",
        "<!DOCTYPE html><html><head><title>CAS</title></head><body>" + body + "</body></html>");
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(302, -1);
  }

  private static final class SignIn {
    final String user;
    /** Service tickets issued under this sign-in, to their services. */
    final Map<String, String> issued = new ConcurrentHashMap<>();

    SignIn(String user) {
      this.user = user;
    }
  }

  private static final class ServiceTicket {
    final String user;
    final String service;
    final long expiresAt = System.currentTimeMillis() + TICKET_LIFETIME_MS;

    ServiceTicket(String user, String service) {
      this.user = user;
      this.service = service;
    }
  }
}
