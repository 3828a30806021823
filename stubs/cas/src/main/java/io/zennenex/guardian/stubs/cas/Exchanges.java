/*
 * Part of a stand-in for a CAS sign-in server (stubs/cas; the OAuth2 stand-in in stubs/oauth2 uses
 * it too): the request and response helpers both stand-ins' HTTP handlers share; not a CAS server.
 */
package io.zennenex.guardian.stubs.cas;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Exchanges {
  private static final SecureRandom RANDOM = new SecureRandom();

  private Exchanges() {
  }

  /** A random, URL-safe identifier for tickets, codes and tokens. */
  public static String newId() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static String cookie(HttpExchange exchange, String name) {
    List<String> headers = exchange.getRequestHeaders().get("Cookie");
    if (headers != null) {
      for (String header : headers) {
        for (String pair : header.split(";")) {
          String[] nameValue = pair.trim().split("=", 2);
          if (nameValue.length == 2 && nameValue[0].equals(name)) {
            return nameValue[1];
          }
        }
      }
    }
    return null;
  }

  public static String readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Decodes a query string or form body; the first value of a name wins. */
  public static Map<String, String> parse(String encoded) {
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

  public static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  public static void send(HttpExchange exchange, int status, String contentType, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
