/*
 * A stand-in for the OAuth2 server of the server's OAuth2 mode, written from its callers in
 * 002_guardian: OAuth2RedirectionFilter (browser to the authorization endpoint), OAuth2HAClient
 * (form POSTs with HTTP Basic client credentials to the token and validation endpoints, JSON
 * answers, errors as {"error": ...}), OAuth2TokenValidator (principal keys user_name, client_id),
 * NamingUtil (the tenant is the path segment after "tenants", user names end in "#tenant") and
 * 011_boot's AuthenticationController (browser to the logout endpoint). It is not an OAuth2
 * server: no scopes, no consent, no client registry beyond a list of ids and secrets.
 */
package io.zennenex.guardian.stubs.oauth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, under {@code /oauth2/v1/tenants/<tenant>/}:
 * <ul>
 * <li>{@code authorize} (GET: client_id, redirect_uri, response_type=code, state): shows a login
 * form, or with a sign-in cookie of that tenant sends the browser to redirect_uri with a code and
 * the state; the form's POST checks the user's password and does the same;</li>
 * <li>{@code token} (POST, client id and secret by HTTP Basic): grant_type authorization_code
 * (code and the same redirect_uri; a code is good once, for ten minutes), client_credentials or
 * refresh_token; answers access_token, token_type, expires_in and, but for client credentials,
 * refresh_token;</li>
 * <li>{@code check_token} (POST token=..., client by HTTP Basic): what the token stands for,
 * user_name as {@code <user>#<tenant>} and client_id, or 400 {"error":"invalid_token"} for a
 * token unknown, expired, revoked or of another tenant;</li>
 * <li>{@code logout} (GET, optional redirect_uri): ends the sign-in, revokes the tokens issued
 * under it and sends the browser to redirect_uri.</li>
 * </ul>
 *
 * <p>Run: {@code java -jar oauth2-server-stub.jar [--host=127.0.0.1] [--port=8394]
 * [--clients=guardian:guardian-secret] [--users=alice:pw,bob:pw]
 * [--ldap-url=ldap://127.0.0.1:10389] [--ldap-base=ou=People,dc=example,dc=com]
 * [--ldap-bind-dn=uid=admin,ou=system] [--ldap-bind-password=secret]}
 */
public class OAuth2Server {

  static final String PATH = "/oauth2/v1/tenants/";
  static final String COOKIE = "OAUTH2SESSION";
  private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
  private static final long TOKEN_LIFETIME_S = 3600;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer http;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "oauth2-stub");
    thread.setDaemon(true);
    return thread;
  });
  private final Map<String, String> clients;
  private final Passwords passwords;
  private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
  private final Map<String, Code> codes = new ConcurrentHashMap<>();
  private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();

  /**
   * @param clients client id to secret.
   */
  public OAuth2Server(String host, int port, Map<String, String> clients, Passwords passwords)
      throws IOException {
    this.clients = clients;
    this.passwords = passwords;
    http = HttpServer.create(new InetSocketAddress(host, port), 0);
    http.setExecutor(executor);
    http.createContext(PATH, this::dispatch);
  }

  public void start() {
    http.start();
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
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
    Passwords passwords = new Passwords(pairs(options.get("users")), options.get("ldap-url"),
        options.getOrDefault("ldap-base", "ou=People,dc=example,dc=com"),
        options.getOrDefault("ldap-bind-dn", "uid=admin,ou=system"),
        options.getOrDefault("ldap-bind-password", "secret"));
    OAuth2Server server = new OAuth2Server(options.getOrDefault("host", "127.0.0.1"),
        Integer.parseInt(options.getOrDefault("port", "8394")),
        pairs(options.getOrDefault("clients", "guardian:guardian-secret")), passwords);
    server.start();
    System.out.println("OAuth2 stand-in at " + server.getBaseUrl() + PATH + "<tenant>/");
  }

  private void dispatch(HttpExchange exchange) throws IOException {
    try {
      // <tenant>/<endpoint>
      String[] rest = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
      if (rest.length != 2 || rest[0].isEmpty()) {
        send(exchange, 404, "text/plain;charset=UTF-8", "Not found");
        return;
      }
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
    String clientId = params.get("client_id");
    String redirectUri = params.get("redirect_uri");
    if (clientId == null || !clients.containsKey(clientId) || redirectUri == null
        || redirectUri.isEmpty()) {
      page(exchange, 400, "<p>Unknown client or no redirect_uri.</p>");
      return;
    }
    String state = params.get("state");
    if (!"code".equals(params.get("response_type"))) {
      redirect(exchange, redirectUri, "error", "unsupported_response_type",
          "error_description", "Only response_type=code is supported", "state", state);
      return;
    }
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
      String id = cookie(exchange);
      signIn = id == null ? null : signIns.get(id);
      if (signIn == null || !signIn.tenant.equals(tenant)) {
        page(exchange, 200, loginForm(tenant, params, null));
        return;
      }
    }
    String code = newId();
    codes.put(code, new Code(signIn, clientId, redirectUri));
    redirect(exchange, redirectUri, "code", code, "state", state);
  }

  private void token(HttpExchange exchange, String tenant) throws IOException {
    String clientId = authenticateClient(exchange);
    if (clientId == null) {
      return;
    }
    Map<String, String> form = parse(readBody(exchange));
    String grantType = String.valueOf(form.get("grant_type"));
    Token token;
    switch (grantType) {
      case "authorization_code": {
        Code code = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (code == null || code.expiresAt < System.currentTimeMillis()
            || !code.signIn.tenant.equals(tenant) || !code.clientId.equals(clientId)
            || !code.redirectUri.equals(form.get("redirect_uri"))) {
          error(exchange, 400, "invalid_grant", "Invalid authorization code");
          return;
        }
        token = issue(code.signIn.user, tenant, clientId, code.signIn, true);
        break;
      }
      case "client_credentials":
        token = issue(null, tenant, clientId, null, false);
        break;
      case "refresh_token": {
        Token old = form.get("refresh_token") == null ? null
            : refreshTokens.remove(form.get("refresh_token"));
        if (old == null || !old.tenant.equals(tenant) || !old.clientId.equals(clientId)) {
          error(exchange, 400, "invalid_grant", "Invalid refresh token");
          return;
        }
        revoke(old);
        token = issue(old.user, tenant, clientId, old.signIn, true);
        break;
      }
      default:
        error(exchange, 400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
        return;
    }
    json(exchange, 200, "{\"access_token\":\"" + token.accessToken + "\",\"token_type\":\"bearer\""
        + (token.refreshToken == null ? "" : ",\"refresh_token\":\"" + token.refreshToken + "\"")
        + ",\"expires_in\":" + TOKEN_LIFETIME_S + "}");
  }

  private void checkToken(HttpExchange exchange, String tenant) throws IOException {
    if (authenticateClient(exchange) == null) {
      return;
    }
    String value = parse(readBody(exchange)).get("token");
    Token token = value == null ? null : accessTokens.get(value);
    if (token == null || token.expiresAt < System.currentTimeMillis() / 1000
        || !token.tenant.equals(tenant)) {
      error(exchange, 400, "invalid_token", "Token was not recognised");
      return;
    }
    json(exchange, 200, "{\"active\":true"
        + (token.user == null ? "" : ",\"user_name\":\"" + jsonText(token.user + "#" + tenant) + "\"")
        + ",\"client_id\":\"" + jsonText(token.clientId) + "\",\"exp\":" + token.expiresAt + "}");
  }

  private void logout(HttpExchange exchange, String tenant) throws IOException {
    String id = cookie(exchange);
    SignIn signIn = id == null ? null : signIns.remove(id);
    if (signIn != null) {
      for (Token token : signIn.tokens) {
        revoke(token);
      }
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

  private Token issue(String user, String tenant, String clientId, SignIn signIn,
                      boolean withRefresh) {
    Token token = new Token(user, tenant, clientId, signIn, newId(), withRefresh ? newId() : null);
    accessTokens.put(token.accessToken, token);
    if (withRefresh) {
      refreshTokens.put(token.refreshToken, token);
    }
    if (signIn != null) {
      signIn.tokens.add(token);
    }
    return token;
  }

  private void revoke(Token token) {
    accessTokens.remove(token.accessToken);
    if (token.refreshToken != null) {
      refreshTokens.remove(token.refreshToken);
    }
  }

  /**
   * @return the client id of good HTTP Basic credentials, else null after answering 401.
   */
  private String authenticateClient(HttpExchange exchange) throws IOException {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon > 0) {
          String clientId = decoded.substring(0, colon);
          if (decoded.substring(colon + 1).equals(clients.get(clientId))) {
            return clientId;
          }
        }
      } catch (IllegalArgumentException e) {
        // not Base64: bad credentials
      }
    }
    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"oauth2\"");
    error(exchange, 401, "invalid_client", "Bad client credentials");
    return null;
  }

  private static String loginForm(String tenant, Map<String, String> params, String error) {
    StringBuilder form = new StringBuilder("<h1>Sign in</h1>");
    if (error != null) {
      form.append("<p class=\"error\">").append(escape(error)).append("</p>");
    }
    form.append("<form method=\"post\" action=\"").append(PATH).append(escape(tenant))
        .append("/authorize\">");
    for (String name : new String[] {"client_id", "redirect_uri", "response_type", "state"}) {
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
    for (String pair : list == null ? new String[0] : list.split(",")) {
      int colon = pair.indexOf(':');
      if (colon > 0) {
        pairs.put(pair.substring(0, colon), pair.substring(colon + 1));
      }
    }
    return pairs;
  }

  private static String newId() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String cookie(HttpExchange exchange) {
    List<String> headers = exchange.getRequestHeaders().get("Cookie");
    if (headers != null) {
      for (String header : headers) {
        for (String pair : header.split(";")) {
          String[] nameValue = pair.trim().split("=", 2);
          if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
            return nameValue[1];
          }
        }
      }
    }
    return null;
  }

  private static String readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Decodes a query string or form body; the first value of a name wins. */
  private static Map<String, String> parse(String encoded) {
    Map<String, String> values = new LinkedHashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        String[] nameValue = pair.split("=", 2);
        values.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return values;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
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

  private static void error(HttpExchange exchange, int status, String error, String description)
      throws IOException {
    json(exchange, status, "{\"error\":\"" + error + "\",\"error_description\":\""
        + jsonText(description) + "\"}");
  }

  private static void json(HttpExchange exchange, int status, String body) throws IOException {
    exchange.getResponseHeaders().add("Cache-Control", "no-store");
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

  private static void send(HttpExchange exchange, int status, String contentType, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static final class SignIn {
    final String user;
    final String tenant;
    final Set<Token> tokens = ConcurrentHashMap.newKeySet();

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
    /** Null for a client's own token. */
    final String user;
    final String tenant;
    final String clientId;
    final SignIn signIn;
    final String accessToken;
    final String refreshToken;
    /** In seconds since the epoch. */
    final long expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S;

    Token(String user, String tenant, String clientId, SignIn signIn, String accessToken,
          String refreshToken) {
      this.user = user;
      this.tenant = tenant;
      this.clientId = clientId;
      this.signIn = signIn;
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
    }
  }
}
