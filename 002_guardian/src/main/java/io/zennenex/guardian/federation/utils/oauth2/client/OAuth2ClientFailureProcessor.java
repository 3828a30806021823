/*
 * Turns a failed HTTP response into an OAuth2ClientException. It reads the body as a string and
 * parses it as JSON. The "error" field, if present, becomes the error type, and the whole body
 * becomes the message.
 */
package io.zennenex.guardian.federation.utils.oauth2.client;

import io.zennenex.guardian.federation.com.fasterxml.jackson.databind.JsonNode;
import io.zennenex.guardian.federation.com.fasterxml.jackson.databind.ObjectMapper;
import io.zennenex.guardian.federation.org.apache.http.HttpResponse;
import io.zennenex.guardian.federation.org.apache.http.util.EntityUtils;
import io.zennenex.guardian.ha.httpclient.rest.RestFailureProcessor;

import java.io.IOException;

public class OAuth2ClientFailureProcessor implements RestFailureProcessor<OAuth2ClientException> {

  private ObjectMapper mapper = new ObjectMapper();

  @Override
  public OAuth2ClientException process(HttpResponse response) {
    try {
      String msg = EntityUtils.toString(response.getEntity());
      JsonNode jn = mapper.readTree(msg);

      // readTree can return null for an empty body, so both a null tree and a missing field fall
      // back to the default error type.
      JsonNode error = jn == null ? null : jn.get("error");
      if (error == null) {
        return new OAuth2ClientException(msg);
      }
      return new OAuth2ClientException(error.asText(), msg);
    } catch (IOException e) {
      return new OAuth2ClientException(e.getMessage());
    }
  }
}
