/*
 * Converts between Java objects and JSON for HTTP bodies, using one Jackson ObjectMapper set up at
 * construction. build turns an object into a JSON StringEntity, and toObject parses a response
 * string into the type named by a Jackson TypeReference.
 */
package io.zennenex.guardian.ha.httpclient.rest.serde;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.federation.com.fasterxml.jackson.databind.DeserializationFeature;
import io.zennenex.guardian.federation.com.fasterxml.jackson.databind.ObjectMapper;
import io.zennenex.guardian.federation.org.apache.http.entity.ContentType;
import io.zennenex.guardian.federation.org.apache.http.entity.StringEntity;

public class JSONRestEntitySerDe implements EntitySerDe {
  private final ObjectMapper objectMapper = new ObjectMapper();

  public JSONRestEntitySerDe() {
    // The default tolerates JSON fields that the target class does not declare.
    this(true);
  }

  public JSONRestEntitySerDe(boolean ignoreUnknownProperties) {
    if (ignoreUnknownProperties) {
      objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
  }

  @Override
  public StringEntity build(Object input) throws EntitySerDeException {
    // A String is sent unchanged as the body; passing it to the mapper would wrap it in quotes.
    if (input instanceof String) {
      return new StringEntity((String)input, ContentType.APPLICATION_JSON);
    }

    try {
      return new StringEntity(objectMapper.writeValueAsString(input), ContentType.APPLICATION_JSON);
    } catch (Exception ex) {
      throw new EntitySerDeException("Failed to build StringEntity from object.", ex);
    }
  }

  @Override
  public <T> T toObject(String input, Object typeReference) throws EntitySerDeException {
    // A null or empty body gives null instead of a parse failure.
    if (input == null || input.isEmpty()) {
      return null;
    }

    try {
      // A typeReference that is not a TypeReference fails the cast here, and the catch below wraps
      // that failure as an EntitySerDeException.
      return objectMapper.readValue(input, (TypeReference<T>)typeReference);
    } catch (Exception ex) {
      throw new EntitySerDeException("Failed to convert response to object.", ex);
    }
  }
}
