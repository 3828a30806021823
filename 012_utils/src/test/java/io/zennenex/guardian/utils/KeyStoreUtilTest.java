/*
 * Drives KeyStoreUtil through its command-line entry point and reads the stored secrets back
 * through KeyStoreUtil.read.
 */
package io.zennenex.guardian.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilTest {

  private static String read(Path file, String alias) throws Exception {
    try (InputStream in = new FileInputStream(file.toFile())) {
      // Decodes with the platform charset, which is enough for the ASCII passwords used here.
      return new String(KeyStoreUtil.read(in, alias));
    }
  }

  @Test
  void mainStoresPasswordsThatReadGivesBack(@TempDir Path dir) throws Exception {
    Path ks = dir.resolve("guardian-auth.jks");
    KeyStoreUtil.main(new String[] {"-a", "guardian.server.kerberos.password.store", "-f", ks.toString(), "-p", "s3cret"});
    // A second run on the same file adds an alias and keeps the first one's entry.
    KeyStoreUtil.main(new String[] {"-a", "other", "-f", ks.toString(), "-p", "two"});

    assertEquals("s3cret", read(ks, "guardian.server.kerberos.password.store"));
    assertEquals("two", read(ks, "other"));
  }

  @Test
  void cleanOptionDropsOtherEntries(@TempDir Path dir) throws Exception {
    Path ks = dir.resolve("guardian-auth.jks");
    KeyStoreUtil.main(new String[] {"-a", "old", "-f", ks.toString(), "-p", "one"});
    // The -c flag rewrites the file with only the new alias. For the removed alias, read ends in a
    // NullPointerException, which the test relies on.
    KeyStoreUtil.main(new String[] {"-a", "new", "-f", ks.toString(), "-p", "two", "-c"});

    assertEquals("two", read(ks, "new"));
    // the old entry is gone, so there is no key to read
    assertThrows(NullPointerException.class, () -> read(ks, "old"));
  }
}
