/*
 * Loads a JCEKS keystore from the given path, fetches the secret key stored under an alias, and
 * returns the password held in that key as a String. The key is recovered through a PBE key
 * factory, so the entry must be a password-based secret key. A null path yields null. Any failure
 * is logged and rethrown as a GuardianException with code 60003.
 */
package io.zennenex.guardian.common.util;

import io.zennenex.guardian.common.exception.GuardianException;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {

  private static final Logger LOG = LoggerFactory.getLogger(KeyStoreUtil.class);
  /**
   * STOREPASS unlocks the keystore file as a whole, while KEYPASS below protects the individual
   * entry.
   */
  private static final char[] STOREPASS = "<KEYSTORE_PASSWORD>".toCharArray();
  private static final char[] KEYPASS = "<KEY_PASSWORD>".toCharArray();

  /**
   * A null path returns null before any file is opened.
   */
  public static String read(String keyStorePath, String alias) throws GuardianException {
    if (keyStorePath == null) {
      return null;
    }
    try (FileInputStream inputStream = new FileInputStream(keyStorePath)) {
      KeyStore keyStore = KeyStore.getInstance("JCEKS");
      keyStore.load(inputStream, STOREPASS);
      KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(KEYPASS);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
      // An unknown alias makes getEntry return null, so getSecretKey then throws a
      // NullPointerException; a non-secret entry fails the cast instead.
      KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry)keyStore.getEntry(alias, passwordProtection);
      // The PBE factory turns the stored key back into a PBEKeySpec, whose password chars are the
      // secret being read.
      PBEKeySpec keySpec = (PBEKeySpec)factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
      char[] password = keySpec.getPassword();
      return String.valueOf(password);
    } catch (Exception e) {
      LOG.error("Error reading password from keystore file", e);
      throw new GuardianException(
        60003, e,
        "error reading password from keystore file"
      );
    }
  }

}
