package io.zennenex.guardian.federation.utils.common;

import java.security.Principal;

/**
 * The result of validating a credential: the authenticated principal and the credential it was
 * validated with.
 */
public interface Assertion extends Principal {

  /**
   * @return whether the assertion names an authenticated principal.
   */
  boolean isValid();

  /**
   * @return the credential behind the assertion, or null when there is none (e.g. a form login).
   */
  Credential getCredentials();
}
