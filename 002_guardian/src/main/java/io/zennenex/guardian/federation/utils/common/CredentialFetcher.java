package io.zennenex.guardian.federation.utils.common;

/**
 * This interface is used for fetching a credential from the upper system.
 *
 * @param <T> the type of the credential.
 */
public interface CredentialFetcher<T> {

  /**
   * Fetch the credential.
   *
   * @return The credential.
   */
  T fetch() throws AuthException;
}
