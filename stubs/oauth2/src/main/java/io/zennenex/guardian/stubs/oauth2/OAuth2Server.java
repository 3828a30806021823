/*
 * A stand-in for the OAuth2 server of the server's OAuth2 mode, written from its callers in
 * 002_guardian: OAuth2RedirectionFilter (browser to the authorization endpoint), OAuth2HAClient
 * (form POSTs with HTTP Basic client credentials to the token and validation endpoints, JSON
 * answers, errors as {"error": ...}), OAuth2TokenValidator (principal keys user_name, client_id),
 * NamingUtil (the tenant is the path segment after "tenants", user names end in "#tenant") and
 * 011_boot's AuthenticationController (browser to the logout endpoint). It is not an OAuth2
 * server: only the authorization code grant, no scopes, no consent, no client registry beyond a
 * list of ids and secrets.
 */
package io.zennenex.guardian.stubs.oauth2;

import static io.zennenex.guardian.stubs.cas.Exchanges.cookie;
import static io.zennenex.guardian.stubs.cas.Exchanges.escape;
import static io.zennenex.guardian.stubs.cas.Exchanges.newId;
import static io.zennenex.guardian.stubs.cas.Exchanges.parse;
import static io.zennenex.guardian.stubs.cas.Exchanges.readBody;
import static io.zennenex.guardian.stubs.cas.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.zennenex.guardian.stubs.cas.Passwords;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves, under {@code /oauth2/v1/tenants/<tenant>/}:
 * <ul>
 * <li>{@code authorize} (GET: client_id, redirect_uri, state): shows a login form, or with a
 * sign-in cookie of that tenant sends the browser to redirect_uri with a code and the state; the
 * form's POST checks the user's password and does the same;</li>
 * <li>{@code token} (POST, client id and secret by HTTP Basic): the code and the same
 * redirect_uri (a code is good once, for ten minutes); answers access_token and token_type;</li>
 * <li>{@code check_token} (POST token=..., client by HTTP Basic): the user the token stands for,
 * user_name as {@code <user>#<tenant>}, or 400 {"error":"invalid_token"} for a token unknown,
 * expired or of another tenant;</li>
 * <li>{@code logout} (GET, optional redirect_uri): ends the sign-in and sends the browser to
 * redirect_uri.</li>
 * </ul>
 *
 * <p>Run: {@code java -jar oauth2-server-stub.jar [--host=127.0.0.1] [--port=8394]
 * --clients=guardian:guardian-secret --ldap-url=ldap://127.0.0.1:10389}
 */
public class OAuth2Server {

  static final String PATH = "/oauth2/v1/tenants/";
  static final String COOKIE = "OAUTH2SESSION";
  private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
  private static final long TOKEN_LIFETIME_S = 3600;

  private final HttpServer http;
  private final Map<String, String> clients;
  private final Passwords passwords;
  private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
  private final Map<String, Code> codes = new ConcurrentHashMap<>();
  private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();

  /**
   * @param clients client id to secret.
   */
  public OAuth2Server(String host, int port, Map<String, String> clients, Passwords passwords)
      throws IOException {
    this.clients = clients;
    this.passwords = passwords;
    http = HttpServer.create(new InetSocketAddress(host, port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext(PATH, this::dispatch);
  }

  public void start() {
    http.start();
  }

  /** The base URL that oauth2-configuration.yml's server.base-urls names. */
  public String getBaseUrl() {
    InetSocketAddress address = http.getAddress();
    return "http://" + address.getHostString() + ":" + address.getPort();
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
    OAuth2Server server = new OAuth2Server(options.getOrDefault("host", "127.0.0.1"),
        Integer.parseInt(options.getOrDefault("port", "8394")), pairs(options.get("clients")),
        passwords);
    server.start();
    System.out.println("OAuth2 stand-in at " + server.getBaseUrl() + PATH + "<tenant>/");
  }

  private void dispatch(HttpExchange exchange) throws IOException {
    try {
      // <tenant>/<endpoint>
      String[] rest = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
      String tenant = rest[0];
      switch (rest[1]) {
        case "authorize":
          authorize(exchange, tenant);
          break;
        case "token":
          token(exchange, tenant);
          break;
        case "check_token":
          checkToken(exchange, tenant);
          break;
        case "logout":
          logout(exchange, tenant);
          break;
        default:
          send(exchange, 404, "text/plain;charset=UTF-8", "Not found");
      }
    } catch (RuntimeException e) {
      send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private void authorize(HttpExchange exchange, String tenant) throws IOException {
    boolean post = "POST".equals(exchange.getRequestMethod());
    Map<String, String> params = parse(post ? readBody(exchange)
        : exchange.getRequestURI().getRawQuery());
    SignIn signIn;
    if (post) {
      String user = params.get("username");
      if (!passwords.check(user, params.get("password"))) {
        page(exchange, 401, loginForm(tenant, params, "Wrong user name or password."));
        return;
      }
      String id = newId();
      signIn = new SignIn(user, tenant);
      signIns.put(id, signIn);
      exchange.getResponseHeaders().add("Set-Cookie",
          COOKIE + "=" + id + "; Path=" + PATH + tenant + "; HttpOnly");
    } else {
      String id = cookie(exchange, COOKIE);
      signIn = id == null ? null : signIns.get(id);
      if (signIn == null || !signIn.tenant.equals(tenant)) {
        page(exchange, 200, loginForm(tenant, params, null));
        return;
      }
    }
    String code = newId();
    String redirectUri = params.get("redirect_uri");
    codes.put(code, new Code(signIn, params.get("client_id"), redirectUri));
    redirect(exchange, redirectUri, "code", code, "state", params.get("state"));
  }

  private void token(HttpExchange exchange, String tenant) throws IOException {
    String clientId = authenticateClient(exchange);
    if (clientId == null) {
      return;
    }
    Map<String, String> form = parse(readBody(exchange));
    Code code = codes.remove(form.get("code"));
    if (code == null || code.expiresAt < System.currentTimeMillis()
        || !code.signIn.tenant.equals(tenant) || !code.clientId.equals(clientId)
        || !code.redirectUri.equals(form.get("redirect_uri"))) {
      error(exchange, 400, "invalid_grant");
      return;
    }
    Token token = new Token(code.signIn.user, tenant, newId());
    accessTokens.put(token.accessToken, token);
    json(exchange, 200, "{\"access_token\":\"" + token.accessToken + "\",\"token_type\":\"bearer\"}");
  }

  private void checkToken(HttpExchange exchange, String tenant) throws IOException {
    if (authenticateClient(exchange) == null) {
      return;
    }
    String value = parse(readBody(exchange)).get("token");
    Token token = value == null ? null : accessTokens.get(value);
    if (token == null || token.expiresAt < System.currentTimeMillis() / 1000
        || !token.tenant.equals(tenant)) {
      error(exchange, 400, "invalid_token");
      return;
    }
    json(exchange, 200, "{\"user_name\":\"" + jsonText(token.user + "#" + tenant) + "\"}");
  }

  private void logout(HttpExchange exchange, String tenant) throws IOException {
    String id = cookie(exchange, COOKIE);
    if (id != null) {
      signIns.remove(id);
    }
    exchange.getResponseHeaders().add("Set-Cookie",
        COOKIE + "=; Path=" + PATH + tenant + "; Max-Age=0");
    String redirectUri = parse(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
    if (redirectUri == null || redirectUri.isEmpty()) {
      page(exchange, 200, "<p>Signed out.</p>");
    } else {
      redirect(exchange, redirectUri);
    }
  }

  /**
   * @return the client id of good HTTP Basic credentials, else null after answering 401.
   */
  private String authenticateClient(HttpExchange exchange) throws IOException {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
          StandardCharsets.UTF_8);
      int colon = decoded.indexOf(':');
      if (colon > 0) {
        String clientId = decoded.substring(0, colon);
        if (decoded.substring(colon + 1).equals(clients.get(clientId))) {
          return clientId;
        }
      }
    }
    error(exchange, 401, "invalid_client");
    return null;
  }

  private static String loginForm(String tenant, Map<String, String> params, String error) {
    StringBuilder form = new StringBuilder("<h1>Sign in</h1>");
    if (error != null) {
      form.append("<p class=\"error\">").append(escape(error)).append("</p>");
    }
    form.append("<form method=\"post\" action=\"").append(PATH).append(escape(tenant))
        .append("/authorize\">");
    for (String name : new String[] {"client_id", "redirect_uri", "state"}) {
      if (params.get(name) != null) {
        form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
            .append(escape(params.get(name))).append("\">");
      }
    }
    return form.append("<label>User name <input name=\"username\"></label>")
        .append("<label>Password <input type=\"password\" name=\"password\"></label>")
        .append("<button type=\"submit\">Sign in</button></form>").toString();
  }

  private static Map<String, String> pairs(String list) {
    Map<String, String> pairs = new HashMap<>();
    for (String pair : list.split(",")) {
      int colon = pair.indexOf(':');
      if (colon > 0) {
        pairs.put(pair.substring(0, colon), pair.substring(colon + 1));
      }
    }
    return pairs;
  }

  private static String jsonText(String text) {
    StringBuilder out = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private static void error(HttpExchange exchange, int status, String error) throws IOException {
    json(exchange, status, "{\"error\":\"" + error + "\"}");
  }

  private static void json(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "application/json;charset=UTF-8", body);
  }

  private static void page(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "text/html;charset=UTF-8",
        "<!DOCTYPE html><html><head><title>OAuth2</title></head><body>" + body + "</body></html>");
  }

  /** Redirects to the URI with the given name/value pairs added to its query; null values are left out. */
  private static void redirect(HttpExchange exchange, String uri, String... params)
      throws IOException {
    StringBuilder location = new StringBuilder(uri);
    char separator = uri.contains("?") ? '&' : '?';
    for (int i = 0; i + 1 < params.length; i += 2) {
      if (params[i + 1] != null) {
        location.append(separator).append(params[i]).append('=')
            .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        separator = '&';
      }
    }
    exchange.getResponseHeaders().add("Location", location.toString());
    exchange.sendResponseHeaders(302, -1);
  }

  private static final class SignIn {
    final String user;
    final String tenant;

    SignIn(String user, String tenant) {
      this.user = user;
      this.tenant = tenant;
    }
  }

  private static final class Code {
    final SignIn signIn;
    final String clientId;
    final String redirectUri;
    final long expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;

    Code(SignIn signIn, String clientId, String redirectUri) {
      this.signIn = signIn;
      this.clientId = clientId;
      this.redirectUri = redirectUri;
    }
  }

  private static final class Token {
    final String user;
    final String tenant;
    final String accessToken;
    /** In seconds since the epoch. */
    final long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S;

    Token(String user, String tenant, String accessToken) {
      this.user = user;
      this.tenant = tenant;
      this.accessToken = accessToken;
    }
  }
}
