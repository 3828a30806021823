package io.zennenex.guardian.federation.utils.common;

/**
 * A credential an {@link Assertion} was validated with.
 */
public interface Credential {

  /**
   * @return the value that authenticates the holder, e.g. an OAuth2 access token.
   */
  String getAuthCredential();
}
