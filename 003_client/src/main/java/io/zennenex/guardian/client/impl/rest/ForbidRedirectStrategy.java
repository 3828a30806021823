package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.org.apache.http.HttpRequest;
import io.zennenex.guardian.org.apache.http.HttpResponse;
import io.zennenex.guardian.org.apache.http.ProtocolException;
import io.zennenex.guardian.org.apache.http.client.RedirectStrategy;
import io.zennenex.guardian.org.apache.http.client.methods.HttpUriRequest;
import io.zennenex.guardian.org.apache.http.protocol.HttpContext;

/**
 * Never follows a redirect, so a 302 (for example to a CAS login page) reaches RestClient, which
 * turns it into GuardianClientException 302.
 */
class ForbidRedirectStrategy implements RedirectStrategy {

  @Override
  public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) {
    return false;
  }

  @Override
  public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
      throws ProtocolException {
    throw new ProtocolException("Redirects are not followed by the Guardian client");
  }
}
