/*
 * Gives a password per generate call; implementations decide how.
 */
package io.zennenex.guardian.federation.common.util.password;

public interface PasswordGenerator {

    String generate();
}
