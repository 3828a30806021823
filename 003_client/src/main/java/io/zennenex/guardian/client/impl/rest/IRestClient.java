package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.common.exception.GuardianClientException;

import java.io.InputStream;

/**
 * REST calls on URLs relative to the server's base URL. A non-String input is sent as JSON; the
 * answer is either bound to the requested type or handed to a consumer as a stream.
 */
public interface IRestClient {

  /**
   * Reads a response body. The stream is closed once the consumer returns.
   */
  interface InputStreamConsumer<T> {
    T consumeInputStream(InputStream inputStream) throws GuardianClientException;
  }

  <T> T get(String url, InputStreamConsumer<T> processor) throws GuardianClientException;

  <T> T get(String url, TypeReference<T> requestedType) throws GuardianClientException;

  void post(String url) throws GuardianClientException;

  void post(String url, Object input) throws GuardianClientException;

  <T> T post(String url, Object input, InputStreamConsumer<T> processor) throws GuardianClientException;

  <T> T post(String url, Object input, TypeReference<T> requestedType) throws GuardianClientException;

  void put(String url) throws GuardianClientException;

  void put(String url, Object input) throws GuardianClientException;

  <T> T put(String url, Object input, TypeReference<T> requestedType) throws GuardianClientException;

  void delete(String url) throws GuardianClientException;

  void delete(String url, Object input) throws GuardianClientException;
}
