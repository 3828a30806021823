/*
 * Checks the masking and joining helpers of StringUtils on null, empty and ordinary input.
 */
package io.zennenex.guardian.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

  @Test
  void hiddenKeepsOnlyTheEndsOfLongSecrets() {
    assertNull(StringUtils.hidden(null));
    assertEquals("", StringUtils.hidden(""));
    // Six characters are masked whole, one star each.
    assertEquals("******", StringUtils.hidden("abcdef"));
    // Seventeen characters keep three at each end and get six stars in between, so the middle
    // eleven are replaced by six.
    assertEquals("abc******xyz", StringUtils.hidden("abcdefg-token-xyz"));
  }

  @Test
  void asStringJoinsWithCommas() {
    // A null collection comes back as the text "null", not as null.
    assertEquals("null", StringUtils.asString(null));
    assertEquals("", StringUtils.asString(Collections.emptyList()));
    assertEquals("db,tbl", StringUtils.asString(Arrays.asList("db", "tbl")));
  }
}
