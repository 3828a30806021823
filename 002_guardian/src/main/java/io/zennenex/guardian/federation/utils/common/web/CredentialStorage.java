package io.zennenex.guardian.federation.utils.common.web;

/**
 * Keeps credentials by key.
 *
 * @param <T> the type of the credential.
 */
public interface CredentialStorage<T> {

  void save(String key, T value);

  /**
   * @return the credential saved under the key, or null.
   */
  T retrieve(String key);

  /**
   * Drop every saved credential.
   */
  void cleanup();
}
