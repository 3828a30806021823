package io.zennenex.guardian.ha.httpclient;

import io.zennenex.guardian.federation.org.apache.http.HttpHeaders;
import io.zennenex.guardian.federation.org.apache.http.HttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends HTTP Basic credentials with a request up front, without waiting for a challenge.
 */
public class BasicAuthHeaderModifier {
  private final String header;

  public BasicAuthHeaderModifier(String username, String password) {
    this.header = "Basic " + Base64.getEncoder().encodeToString(
        (username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  public void modify(HttpRequest request) {
    request.setHeader(HttpHeaders.AUTHORIZATION, header);
  }
}
