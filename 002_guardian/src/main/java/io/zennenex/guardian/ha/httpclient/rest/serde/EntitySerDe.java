package io.zennenex.guardian.ha.httpclient.rest.serde;

import io.zennenex.guardian.federation.org.apache.http.HttpEntity;

/**
 * Encodes request bodies and decodes response bodies.
 */
public interface EntitySerDe {

  HttpEntity build(Object input) throws EntitySerDeException;

  /**
   * @param typeReference what the serde needs to know the type by, e.g. a Jackson TypeReference.
   */
  <T> T toObject(String input, Object typeReference) throws EntitySerDeException;
}
