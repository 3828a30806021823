package io.zennenex.guardian.server.boot.modes;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A browser for the mode tests: keeps the cookies of every server on this host and follows
 * redirects only when asked, so each hop can be checked.
 */
final class Browser {
  private final HttpClient http = HttpClient.newBuilder()
      .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
      .followRedirects(HttpClient.Redirect.NEVER).build();

  /** A GET with headers given as name, value, name, value... */
  HttpResponse<String> get(String url, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
    for (int i = 0; i + 1 < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A form POST, as a browser submits a login form. */
  HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
    String body = form.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    return http.send(HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** A request with a JSON body (or none when null), as the server's own pages send it. */
  HttpResponse<String> json(String method, String url, String json) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/json")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** Follows redirects from this response on and returns the first answer that is not one. */
  HttpResponse<String> follow(HttpResponse<String> response) throws Exception {
    for (int hops = 0; hops < 10 && location(response) != null; hops++) {
      response = get(response.uri().resolve(location(response)).toString());
    }
    return response;
  }

  static String location(HttpResponse<String> response) {
    int status = response.statusCode();
    return status >= 300 && status < 400
        ? response.headers().firstValue("Location").orElse(null) : null;
  }
}
