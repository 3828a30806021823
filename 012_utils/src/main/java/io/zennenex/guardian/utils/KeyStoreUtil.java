/*
 * Keeps a password in a JCEKS key store as a PBE secret key under an alias, guarded by fixed store
 * and entry passwords held in the class. read loads the store and turns the stored key back into
 * its PBEKeySpec to get the original characters. The path-based save merges into an existing file.
 * If the file does not exist, it falls back to the stream-based save, which always writes a new
 * store holding only one entry. main is a command-line front end that picks between those two
 * saves.
 */
package io.zennenex.guardian.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class KeyStoreUtil {

    // static password to access keystore and secret key
    private static final char[] STOREPASS = "<KEYSTORE_PASSWORD>".toCharArray();
    private static final char[] KEYPASS = "<KEY_PASSWORD>".toCharArray();

    /**
     * The stream must hold a store written with STOREPASS. If the alias is missing, getEntry
     * returns null and the next dereference throws a NullPointerException.
     */
    public static char[] read(InputStream inputStream, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(inputStream, STOREPASS);

        KeyStore.PasswordProtection passwordProtection;
        passwordProtection = new KeyStore.PasswordProtection(KEYPASS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
        KeyStore.SecretKeyEntry ske =
                (KeyStore.SecretKeyEntry)keyStore.getEntry(alias, passwordProtection);
        // Asking the PBE factory for the key spec returns the original password characters, which
        // is how the saved password is recovered.
        PBEKeySpec keySpec =
                (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
        return keySpec.getPassword();
    }

    public static void save(String path, String alias, char[] password) throws Exception {
        KeyStore keyStore;
        // A FileNotFoundException from opening the path sends control to the fresh-store branch,
        // which writes a store holding only this entry.
        try (InputStream inputStream = new FileInputStream(path)) {
            keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(inputStream, STOREPASS);
        } catch (FileNotFoundException e) {
            try (OutputStream outputStream = new FileOutputStream(path)) {
                save(outputStream, alias, password);
            }
            return;
        }

        // The file is opened for writing only after loading has finished, because FileOutputStream
        // truncates it; opening it earlier would erase the store before it was read.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            KeyStore.PasswordProtection passwordProtection =
                    new KeyStore.PasswordProtection(KEYPASS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(password));
            // An existing entry under the same alias is replaced; entries under other aliases stay
            // in the rewritten file.
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), passwordProtection);
            keyStore.store(outputStream, STOREPASS);
        }
    }

    public static void save(OutputStream outputStream, String alias, char[] password) throws Exception {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("JCEKS");
        // Loading with null input creates an empty store, so the written store holds only this one
        // alias.
        keyStore.load(null, null);
        KeyStore.PasswordProtection passwordProtection;
        passwordProtection = new KeyStore.PasswordProtection(KEYPASS);

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
        SecretKey secretKey = factory.generateSecret(new PBEKeySpec(password));

        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), passwordProtection);
        keyStore.store(outputStream, STOREPASS);
    }

    public static void main(String[] args) throws Exception {
        final Options options = new Options();
        options.addOption(Option.builder("a").hasArg().desc("Specify the alias").required().build());
        options.addOption(Option.builder("f").hasArg().desc("Specify the key store file").required().build());
        options.addOption(Option.builder("p").hasArg().desc("Specify the saved password").required().build());
        // If 'c' is specified, a new key store is created that holds only the entry for the alias
        options.addOption(Option.builder("c").hasArg(false).desc("Clean existed entries").required(false).build());

        final CommandLineParser parser = new DefaultParser();
        try {
            final CommandLine cmd = parser.parse(options, args);
            final String alias = cmd.getOptionValue("a");
            final String file = cmd.getOptionValue("f");
            final String pwd = cmd.getOptionValue("p");
            // With -c the file is overwritten by a store holding only this alias; without it, the
            // path-based save keeps the other entries.
            if (cmd.hasOption("c")) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    save(fos, alias, pwd.toCharArray());
                }
            } else {
                save(file, alias, pwd.toCharArray());
            }
        } catch (final ParseException e) {
            final HelpFormatter helpFormatter = new HelpFormatter();
            helpFormatter.printHelp("KeyStoreUtil", options);
        }
    }
}
