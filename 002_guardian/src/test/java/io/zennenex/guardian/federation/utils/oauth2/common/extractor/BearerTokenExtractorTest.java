package io.zennenex.guardian.federation.utils.oauth2.common.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class BearerTokenExtractorTest {

  @Test
  void takesTheBearerHeaderElseTheAccessTokenParameter() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", "Basic YXBwOnB3");
    assertNull(BearerTokenExtractor.extract(request));

    request.addParameter("access_token", "from-param");
    assertEquals("from-param", BearerTokenExtractor.extract(request));

    request.addHeader("Authorization", "bearer  from-header ");
    assertEquals("from-header", BearerTokenExtractor.extract(request));
  }
}
