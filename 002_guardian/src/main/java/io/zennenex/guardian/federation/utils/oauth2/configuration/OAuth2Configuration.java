package io.zennenex.guardian.federation.utils.oauth2.configuration;

import io.zennenex.guardian.federation.common.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The settings read from oauth2-configuration.yml.
 */
public class OAuth2Configuration {

  /**
   * What a browser sign-in needs: the authorization code flow and the logout redirect.
   */
  public static final OAuth2ConfigurationProp[] WEB_CLIENT_ESSENTIAL_PROPS = {
      OAuth2ConfigurationProp.CLIENT_ID,
      OAuth2ConfigurationProp.CLIENT_SECRET,
      OAuth2ConfigurationProp.SERVER_BASE_URLS,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_AUTHCODE,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_TOKEN,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_LOGOUT
  };

  /**
   * What validating a bearer token needs.
   */
  public static final OAuth2ConfigurationProp[] RPC_CLIENT_ESSENTIAL_PROPS = {
      OAuth2ConfigurationProp.CLIENT_ID,
      OAuth2ConfigurationProp.CLIENT_SECRET,
      OAuth2ConfigurationProp.SERVER_BASE_URLS,
      OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION
  };

  private final Map<OAuth2ConfigurationProp, Object> values =
      new EnumMap<>(OAuth2ConfigurationProp.class);

  /**
   * @param tree the YAML document as nested maps.
   */
  OAuth2Configuration(Map<?, ?> tree) {
    for (OAuth2ConfigurationProp prop : OAuth2ConfigurationProp.values()) {
      Object value = lookup(tree, prop.getKey());
      value = prop.isUrlList() ? toUrls(value) : toText(value);
      if (value != null) {
        values.put(prop, value);
      }
    }
  }

  /**
   * @return the value ({@code String[]} for URL lists, else {@code String}), or null when unset.
   */
  @SuppressWarnings("unchecked")
  public <T> T get(OAuth2ConfigurationProp prop) {
    return (T) values.get(prop);
  }

  /**
   * @throws InvalidOAuth2ConfigurationException naming every one of the properties that is unset.
   */
  public void checkEssentialConf(OAuth2ConfigurationProp[] props) {
    List<String> missing = new ArrayList<>();
    for (OAuth2ConfigurationProp prop : props) {
      if (!values.containsKey(prop)) {
        missing.add(prop.getKey());
      }
    }
    if (!missing.isEmpty()) {
      throw new InvalidOAuth2ConfigurationException(
          "Missing OAuth2 configuration properties: " + missing);
    }
  }

  private static Object lookup(Map<?, ?> tree, String key) {
    Object node = tree;
    for (String name : key.split("\\.")) {
      if (!(node instanceof Map)) {
        return null;
      }
      node = ((Map<?, ?>) node).get(name);
    }
    return node;
  }

  /**
   * Scalars such as a numeric client ID are read as text.
   */
  private static String toText(Object value) {
    return value == null ? null : value.toString();
  }

  private static String[] toUrls(Object value) {
    if (value instanceof Collection) {
      List<String> urls = new ArrayList<>();
      for (Object url : (Collection<?>) value) {
        String text = toText(url);
        if (text != null) {
          urls.add(text);
        }
      }
      return urls.isEmpty() ? null : urls.toArray(new String[0]);
    }
    return Utils.splitUrls(toText(value));
  }
}
