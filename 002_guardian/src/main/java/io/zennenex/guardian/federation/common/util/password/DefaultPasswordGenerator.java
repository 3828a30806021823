/*
 * Derives a password as the hex SHA-1 digest of a given string joined with a salt. When the salt
 * is null or empty, a built-in salt is used instead.
 */
package io.zennenex.guardian.federation.common.util.password;

import io.zennenex.guardian.federation.org.apache.commons.codec.digest.DigestUtils;

public class DefaultPasswordGenerator implements PasswordGenerator {

    private static final String DEFAULT_SALT = "|This is salt for default password generator";

    private String presentedPassword;

    private String salt;

    public DefaultPasswordGenerator(String presentedPassword, String salt) {
        this.presentedPassword = presentedPassword;
        if (salt == null || salt.isEmpty()) {
            this.salt = DEFAULT_SALT;
        } else {
            this.salt = salt;
        }
    }

    public DefaultPasswordGenerator(String presentedPassword) {
        this(presentedPassword, null);
    }

    @Override
    public String generate() {
        // The same input and salt always give the same output. A null presentedPassword is
        // concatenated as the text "null" before hashing.
        return DigestUtils.sha1Hex(presentedPassword + salt);
    }
}
