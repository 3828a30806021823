package io.zennenex.guardian.federation.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void urlListsSplitJoinAndTakeEndpointPaths() {
    assertArrayEquals(new String[] {"http://a/", "http://b"}, Utils.splitUrls(" http://a/ ,, http://b "));
    // No URL at all is null, which makes the bearer-token filter fall back to the YAML file.
    assertNull(Utils.splitUrls(" , "));
    assertEquals("http://a,http://b", Utils.combineUrls(new String[] {"http://a", "http://b"}));
    assertEquals(List.of("http://a", "http://b"), Utils.removeTrailingSlash(Arrays.asList("http://a//", "http://b")));
    assertEquals("/oauth/token", Utils.addLeadingSlash("oauth/token"));
    assertEquals("/oauth/token", Utils.addLeadingSlash("/oauth/token"));
  }

  @Test
  void requestFlagsAndHiddenSecrets() {
    assertTrue(Utils.parseBoolean("TRUE"));
    assertTrue(Utils.parseBoolean(Boolean.TRUE));
    assertFalse(Utils.parseBoolean(null));
    assertFalse(Utils.parseBoolean(1));
    assertFalse(Utils.hide("s3cret-value").contains("s3c"));
    assertNull(Utils.hide(null));
  }

  @Test
  void userSuffixAndTenantRules() {
    assertEquals("alice", NamingUtil.removeUserIdSuffix("alice#ACME", "#acme", false));
    assertEquals("alice#ACME", NamingUtil.removeUserIdSuffix("alice#ACME", "#acme", true));
    assertEquals("alice#other", NamingUtil.removeUserIdSuffix("alice#other", "#acme", false));
    assertEquals("acme", NamingUtil.extractTenantNameFromUrl("http://sso/oauth/tenants/acme/check_token?x=1"));
    assertNull(NamingUtil.extractTenantNameFromUrl("/oauth/check_token"));
    assertTrue(NamingUtil.isSameTenant("Acme", "aCME"));
    assertTrue(NamingUtil.isSameTenant(null, null));
    assertFalse(NamingUtil.isSameTenant("acme", null));
  }
}
