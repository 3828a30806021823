package io.zennenex.guardian.federation.utils.oauth2.configuration;

/**
 * The properties of oauth2-configuration.yml. Each names its place in the YAML tree by a dotted
 * key, e.g. {@code server.endpoint.token} is
 * <pre>
 * server:
 *   endpoint:
 *     token: /oauth/token
 * </pre>
 * URL lists are YAML lists or comma-separated strings and are read as {@code String[]}; the
 * other properties are read as {@code String}.
 */
public enum OAuth2ConfigurationProp {
  CLIENT_ID("client.id", false),
  CLIENT_SECRET("client.secret", false),
  /** The OAuth2 server's addresses as this host reaches them. */
  SERVER_BASE_URLS("server.base-urls", true),
  /** The OAuth2 server's addresses as browsers reach them (optional). */
  SERVER_EXTERNAL_BASE_URLS("server.external-base-urls", true),
  SERVER_ENDPOINT_AUTHCODE("server.endpoint.authcode", false),
  SERVER_ENDPOINT_TOKEN("server.endpoint.token", false),
  SERVER_ENDPOINT_VALIDATION("server.endpoint.validation", false),
  SERVER_ENDPOINT_LOGOUT("server.endpoint.logout", false);

  private final String key;
  private final boolean urlList;

  OAuth2ConfigurationProp(String key, boolean urlList) {
    this.key = key;
    this.urlList = urlList;
  }

  String getKey() {
    return key;
  }

  boolean isUrlList() {
    return urlList;
  }
}
