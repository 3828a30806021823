package io.zennenex.guardian.federation.utils.common;

/**
 * This interface is used for Credential Validator.
 * When users access upper system by server, the upper system will
 * validate the credential of users. If the credential is valid,
 * the upper system will return the information of authentication user.
 */
public interface CredentialValidator {

  /**
   * Validate the credential to get information of authentication user.
   *
   * @return The authentication user.
   */
  Assertion validate() throws AuthException;
}
