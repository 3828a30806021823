package io.zennenex.guardian.federation.utils.oauth2.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The factory keeps the first configuration it loads, so the missing-file case runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OAuth2ConfigurationTest {

  @Test
  @Order(1)
  void missingFileIsAnInvalidConfiguration() {
    // The server catches only this exception when it starts without OAuth2.
    Thread thread = Thread.currentThread();
    ClassLoader saved = thread.getContextClassLoader();
    thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
    try {
      assertThrows(InvalidOAuth2ConfigurationException.class, OAuth2ConfigurationFactory::getConf);
    } finally {
      thread.setContextClassLoader(saved);
    }
  }

  @Test
  @Order(2)
  void readsTheYamlAndChecksEssentialProps() {
    OAuth2Configuration conf = OAuth2ConfigurationFactory.getConf();

    assertArrayEquals(new String[] {"http://127.0.0.1:8080/", "http://127.0.0.2:8080"},
        (String[]) conf.get(OAuth2ConfigurationProp.SERVER_BASE_URLS));
    assertArrayEquals(new String[] {"https://sso.example/", "https://sso2.example"},
        (String[]) conf.get(OAuth2ConfigurationProp.SERVER_EXTERNAL_BASE_URLS));
    assertEquals("1001", conf.get(OAuth2ConfigurationProp.CLIENT_ID));
    assertEquals("/oauth/check_token", conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION));
    assertNull(conf.get(OAuth2ConfigurationProp.SERVER_ENDPOINT_LOGOUT));

    conf.checkEssentialConf(OAuth2Configuration.RPC_CLIENT_ESSENTIAL_PROPS);
    InvalidOAuth2ConfigurationException e = assertThrows(InvalidOAuth2ConfigurationException.class,
        () -> conf.checkEssentialConf(OAuth2Configuration.WEB_CLIENT_ESSENTIAL_PROPS));
    assertEquals("Missing OAuth2 configuration properties: [server.endpoint.logout]", e.getMessage());
  }
}
