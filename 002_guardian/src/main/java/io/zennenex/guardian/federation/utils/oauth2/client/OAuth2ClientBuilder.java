/*
 * Collects base URLs, client credentials and a connection strategy through chained setters, then
 * build validates them and assembles an OAuth2HAClient. The client ID and secret are used twice:
 * once for the AuthManager given to RestHAHttpClient and once for the BasicAuthHeaderModifier
 * attached to every request. Every build call creates a new client, so one builder can produce
 * several.
 */
package io.zennenex.guardian.federation.utils.oauth2.client;

import io.zennenex.guardian.federation.common.util.Utils;
import io.zennenex.guardian.federation.utils.common.AuthMangerImpl;
import io.zennenex.guardian.ha.httpclient.BasicAuthHeaderModifier;
import io.zennenex.guardian.ha.httpclient.ConnectionStrategy;
import io.zennenex.guardian.ha.httpclient.auth.AuthManager;
import io.zennenex.guardian.ha.httpclient.rest.RestHAHttpClient;
import io.zennenex.guardian.ha.httpclient.rest.serde.FormJSONEntitySerDe;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A builder for creating an {@link OAuth2Client}.
 */
public class OAuth2ClientBuilder {
  /**
   * LinkedHashSet keeps the order URLs were added and drops duplicates, so adding the same URL
   * twice gives one entry.
   */
  private Set<String> baseUrls = new LinkedHashSet<>(3);
  private String clientId;
  private String clientSecret;
  /**
   * Default pool allows 50 connections per route and 100 in total, unless connectionStrategy
   * replaces it.
   */
  private ConnectionStrategy connectionStrategy = new ConnectionStrategy.Builder()
      .defaultMaxPerRoute(50).maxTotal(100).build();

  public OAuth2ClientBuilder clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public OAuth2ClientBuilder clientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public OAuth2ClientBuilder addBaseUrl(String baseUrl) {
    this.baseUrls.add(baseUrl);
    return this;
  }

  public OAuth2ClientBuilder baseUrls(String[] baseUrls) {
    // Replaces every URL added earlier rather than appending; a null array throws
    // NullPointerException from Arrays.asList.
    this.baseUrls = new LinkedHashSet<>(Arrays.asList(baseUrls));
    return this;
  }

  public OAuth2ClientBuilder connectionStrategy(ConnectionStrategy connectionStrategy) {
    this.connectionStrategy = connectionStrategy;
    return this;
  }

  public OAuth2Client build() {
    // Runs before anything is constructed, so a missing value fails with IllegalStateException and
    // no HTTP client is created.
    this.checkArgs();
    AuthManager authManager = new AuthMangerImpl(clientId, clientSecret);
    RestHAHttpClient restClient = new RestHAHttpClient(Utils.removeTrailingSlash(baseUrls),
        connectionStrategy, new FormJSONEntitySerDe(), authManager);

    return new OAuth2HAClient(restClient, new BasicAuthHeaderModifier(clientId, clientSecret));
  }

  private void checkArgs() {
    if (baseUrls == null || baseUrls.isEmpty()) {
      throw new IllegalStateException("Base URL should not be empty!");
    }
    if (clientId == null || clientId.isEmpty()) {
      throw new IllegalStateException("Client ID should not be empty!");
    }
    if (clientSecret == null || clientSecret.isEmpty()) {
      throw new IllegalStateException("Client secret should not be empty!");
    }
  }
}
