/*
 * Tests how GuardianConfiguration loads, defaults and copies values for GuardianVars keys. The
 * default constructor must read a site file from the test classpath whose values differ from the
 * built-in defaults. The constructor given false reads nothing and falls back to the default
 * passed to get. The copy test uses configurations as HashMap keys, so equals and hashCode must
 * follow content, and a change to a copy must neither reach the original nor still match it.
 */
package io.zennenex.guardian.common.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GuardianConfigurationTest {

  private static final GuardianVars ADDRESS = GuardianVars.GUARDIAN_SERVER_ADDRESS;
  private static final GuardianVars TLS = GuardianVars.GUARDIAN_SERVER_TLS_ENABLED;
  private static final GuardianVars PORT = GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL;

  @Test
  void readsGuardianSiteFromClasspathAndFallsBackToDefaults() {
    GuardianConfiguration conf = new GuardianConfiguration();
    assertEquals("guardian-test-host:8380", conf.get(ADDRESS.varname, ADDRESS.defaultVal));
    assertTrue(conf.getBoolean(TLS.varname, TLS.defaultBoolVal));
    assertEquals(800, conf.getInt(PORT.varname, PORT.defaultIntVal));
    assertEquals("guardian-test-host:8380", conf.getProps().getProperty(ADDRESS.varname));
    // set overrides the file
    conf.set(ADDRESS.varname, "other:1");
    assertEquals("other:1", conf.get(ADDRESS.varname));
  }

  @Test
  void withoutDefaultsTheFileIsNotRead() {
    GuardianConfiguration conf = new GuardianConfiguration(false);
    assertNull(conf.get(ADDRESS.varname));
    // The built-in default here differs from the file's guardian-test-host:8380, so the first test
    // shows the file was really read.
    assertEquals("localhost:8380", conf.get(ADDRESS.varname, ADDRESS.defaultVal));
    assertTrue(conf.getProps().isEmpty());
  }

  @Test
  void copyIsEqualByContentAndIndependent() {
    GuardianConfiguration conf = new GuardianConfiguration();
    GuardianConfiguration copy = new GuardianConfiguration(conf);
    assertEquals(conf, copy);
    assertEquals(conf.hashCode(), copy.hashCode());
    Map<GuardianConfiguration, String> clients = new HashMap<>();
    clients.put(conf, "client");
    assertEquals("client", clients.get(copy));

    // After the copy's TLS flag changes, the original must still read true. The copy must also
    // stop being equal to the original, so the lookup under the original's entry no longer finds
    // it.
    copy.setBoolean(TLS.varname, false);
    assertTrue(conf.getBoolean(TLS.varname, false));
    assertNotEquals(conf, copy);
    assertFalse(clients.containsKey(copy));
  }
}
