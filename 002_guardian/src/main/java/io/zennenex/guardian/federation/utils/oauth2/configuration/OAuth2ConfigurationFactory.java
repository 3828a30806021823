package io.zennenex.guardian.federation.utils.oauth2.configuration;

import io.zennenex.guardian.federation.org.yaml.snakeyaml.LoaderOptions;
import io.zennenex.guardian.federation.org.yaml.snakeyaml.Yaml;
import io.zennenex.guardian.federation.org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Loads oauth2-configuration.yml from the classpath once and shares it.
 */
public class OAuth2ConfigurationFactory {

  private static final String CONF_FILE_NAME = "oauth2-configuration.yml";

  private static volatile OAuth2Configuration conf;

  private OAuth2ConfigurationFactory() {
  }

  /**
   * @throws InvalidOAuth2ConfigurationException when the file is missing or is not a YAML map;
   *                                             a later call tries again.
   */
  public static OAuth2Configuration getConf() {
    if (conf == null) {
      synchronized (OAuth2ConfigurationFactory.class) {
        if (conf == null) {
          conf = load();
        }
      }
    }
    return conf;
  }

  private static OAuth2Configuration load() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try (InputStream in = classLoader.getResourceAsStream(CONF_FILE_NAME)) {
      if (in == null) {
        throw new InvalidOAuth2ConfigurationException(CONF_FILE_NAME + " is not on the classpath");
      }
      // The safe constructor builds only maps, lists and scalars.
      Object tree = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
      return new OAuth2Configuration((Map<?, ?>) tree);
    } catch (InvalidOAuth2ConfigurationException e) {
      throw e;
    } catch (IOException | RuntimeException e) {
      throw new InvalidOAuth2ConfigurationException("Failed to read " + CONF_FILE_NAME, e);
    }
  }
}
