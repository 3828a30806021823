package io.zennenex.guardian.ha.httpclient.auth;

import io.zennenex.guardian.federation.org.apache.http.client.CredentialsProvider;

/**
 * Supplies the credentials a client answers servers' authentication challenges with.
 */
public interface AuthManager {

  CredentialsProvider getCredentialsProvider();
}
