/*
 * Builds one credentials provider in the constructor, with the client ID and secret as username
 * and password, and returns that same provider on each getCredentialsProvider call.
 */
package io.zennenex.guardian.federation.utils.common;

import io.zennenex.guardian.federation.org.apache.http.auth.AuthScope;
import io.zennenex.guardian.federation.org.apache.http.auth.UsernamePasswordCredentials;
import io.zennenex.guardian.federation.org.apache.http.client.CredentialsProvider;
import io.zennenex.guardian.federation.org.apache.http.impl.client.BasicCredentialsProvider;
import io.zennenex.guardian.ha.httpclient.auth.AuthManager;

/**
 * Answers the servers' authentication challenges with the client ID and secret.
 */
public class AuthMangerImpl implements AuthManager {

  private final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

  public AuthMangerImpl(String clientId, String clientSecret) {
    // AuthScope.ANY makes the pair answer challenges from any host, port and realm.
    credentialsProvider.setCredentials(AuthScope.ANY,
        new UsernamePasswordCredentials(clientId, clientSecret));
  }

  @Override
  public CredentialsProvider getCredentialsProvider() {
    return credentialsProvider;
  }
}
