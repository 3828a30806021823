package io.zennenex.guardian.ha.httpclient.rest;

import io.zennenex.guardian.federation.org.apache.http.HttpResponse;

/**
 * Turns a response without success status into an error.
 *
 * @param <E> the error type.
 */
public interface RestFailureProcessor<E extends Exception> {

  E process(HttpResponse response);
}
