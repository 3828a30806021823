/*
 * Pins the exact strings produced by three REST client URL helpers: QueryString building, the two
 * path encoders, and turning a server address list into base URLs.
 */
package io.zennenex.guardian.client.impl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UrlEncodingTest {

  @Test
  void queryStringEncodesValuesRepeatsNamesAndSkipsNulls() {
    QueryString qs = new QueryString()
        .add("dataSource", "a b/c")
        .add("dataSource", "ü&=")
        .add("prefix", null)
        .add("subtree", true)
        .add("revision", 1);
    // Values are percent-encoded as UTF-8, so ü becomes %C3%BC and a space becomes %20 rather than
    // +. The repeated name keeps both pairs in their order, and the null prefix leaves no pair at
    // all.
    assertEquals("?dataSource=a%20b%2Fc&dataSource=%C3%BC%26%3D&subtree=true&revision=1", qs.toString());
    // A query string holding only null values renders empty, so appending it leaves the path
    // unchanged.
    assertEquals("/api/v1/users", "/api/v1/users" + new QueryString().add("searchVal", null));
  }

  @Test
  void pathPartKeepsSlashesWhileSegmentEncodesThem() {
    assertEquals("hive%2Fhost1%40TDH", AbstractGuardianClient.encode("hive/host1@TDH"));
    // encodePathPart escapes @ and spaces the way encode does, but it leaves / as is.
    assertEquals("hive/host1%40TDH", AbstractGuardianClient.encodePathPart("hive/host1@TDH"));
    assertEquals("my%20db", AbstractGuardianClient.encodePathPart("my db"));
  }

  @Test
  void serverAddressesBecomeBaseUrlsInOrder() {
    assertEquals(Arrays.asList("http://h1:8380", "https://h2:8393", "http://h3:1"),
        AbstractGuardianClient.toBaseUrls(" h1:8380;https://h2:8393/ ,h3:1,", false));
    assertEquals(Arrays.asList("https://h1:8380"), AbstractGuardianClient.toBaseUrls("h1:8380", true));
  }
}
