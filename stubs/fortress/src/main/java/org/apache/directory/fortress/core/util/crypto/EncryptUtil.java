/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.util.crypto;

import org.apache.directory.fortress.core.util.Config;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Decrypts settings stored encrypted (jasypt text encryption), keyed by the crypto.prop setting;
 * off when crypto.prop is not set.
 */
public final class EncryptUtil {
    private static final String CRYPTO_PROP = "crypto.prop";

    private EncryptUtil() {
    }

    public static boolean isEnabled() {
        String key = Config.getInstance().getProperty(CRYPTO_PROP);
        return key != null && !key.isEmpty();
    }

    public static String decrypt(String encrypted) {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(Config.getInstance().getProperty(CRYPTO_PROP));
        return encryptor.decrypt(encrypted);
    }
}
