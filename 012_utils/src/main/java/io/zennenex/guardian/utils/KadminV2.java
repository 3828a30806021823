/*
 * Manages Kerberos principals and keytabs by turning each operation into a call on a Guardian
 * server, where each principal maps to a user account. Every server-backed method gets a
 * GuardianClientV2 from GuardianClientV2Factory, using the configuration that Builder filled in.
 * Instances come only from Builder. It reads connection defaults from GuardianConfiguration, lets
 * callers override them, then writes the final values back into that configuration. Add and delete
 * replace any realm in the given principal with the builder's realm. addEntry derives keytab keys
 * locally, with no server call.
 */
package io.zennenex.guardian.utils;

import io.zennenex.guardian.client.v2.GuardianClientV2;
import io.zennenex.guardian.client.v2.GuardianClientV2Factory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.v2.UserVo;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.directory.server.kerberos.shared.crypto.encryption.KerberosKeyFactory;
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;
import org.apache.directory.shared.kerberos.KerberosTime;
import org.apache.directory.shared.kerberos.codec.types.EncryptionType;
import org.apache.directory.shared.kerberos.components.EncryptionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KadminV2 implements IKadmin {

    private static final Logger LOG = LoggerFactory.getLogger(KadminV2.class);

    /**
     * Principal name type written into every keytab entry that addEntry builds; 1 is the Kerberos
     * NT-PRINCIPAL type.
     */
    private static int PRINCIPAL_TYPE = 1;

    private String realm;
    private GuardianConfiguration conf;

    /**
     * Private so that instances can only be made through Builder.
     */
    private KadminV2(){}

    /**
     * Takes over the configuration that build() has just filled, so every factory lookup in this
     * class uses those settings.
     */
    private KadminV2(Builder builder) {
        this.realm = builder.realm;
        this.conf = builder.conf;
    }

    @Override
    public Keytab generateKeytab(String principal) throws Exception {
        GuardianClientV2 guardianClient = GuardianClientV2Factory.getInstance(conf);
        // The server returns the keytab already serialized; it goes through a temp file because
        // Keytab.read parses from a File.
        byte[] keytabData = guardianClient.generateKeytab(principal);

        String filename = "kt-" + principal + "-generate-" + UUID.randomUUID();
        // getName keeps only the last path part, so a principal such as "HTTP/host@R" gives the
        // prefix "host@R-generate-<uuid>" instead of a name with a directory separator.
        File ktFile = Files.createTempFile(new File(filename).getName(), ".keytab").toFile();
        Files.write(ktFile.toPath(), keytabData);
        Keytab keytab = Keytab.read(ktFile);
        // Keytab.read has already loaded the entries into memory, so the file can be removed
        // before the keytab is returned.
        ktFile.delete();
        return keytab;
    }

    @Override
    public void addPrincipal(final String principal,
                             final String userPassword) throws Exception {
        // With the flag false, the account name stays the bare name in front of the "@".
        addPrincipal(principal, userPassword, false);
    }

    @Override
    public void addPrincipal(final String principal,
                             final String userPassword,
                             final boolean principalAsUsername) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }
        // Only the text before the first "@" is kept, and the builder realm is always appended.
        // With realm EXAMPLE, "alice@OTHER" becomes username "alice" and principal
        // "alice@EXAMPLE". Input without "@" is used whole as the name.
        String username = principal.split("@")[0];
        String krb5Principal = username + "@" + this.realm;
        // With the flag set, the account is named by the full principal, e.g. "alice@EXAMPLE"
        // instead of "alice".
        if (principalAsUsername) {
            username = krb5Principal;
        }

        // create the user
        UserVo userVo = new UserVo(username, userPassword);
        userVo.setKrb5Principal(krb5Principal);
        userVo.setSystem(true);

        GuardianClientV2 guardianClient = GuardianClientV2Factory.getInstance(conf);
        guardianClient.addUser(userVo);
    }

    @Override
    public void addPrincipalWithRandkey(String principal,
                                        boolean principalAsUsername) throws Exception {
        // Passes 20 random letters and digits drawn from a SecureRandom; the password is not
        // returned, so callers would use a keytab rather than log in with it.
        addPrincipal(principal, RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()),
                principalAsUsername);
    }

    @Override
    public List<String> listPrincipals() throws Exception {
        // Passes an empty prefix; which principals that matches is up to the server.
        return listPrincipals("");
    }

    @Override
    public List<String> listPrincipals(String prefix) throws Exception {
        GuardianClientV2 guardianClient = GuardianClientV2Factory.getInstance(conf);
        return guardianClient.getKrb5Principals(prefix);
    }

    @Override
    public void delPrincipal(final String principal) throws Exception {
        delPrincipal(principal, false);
    }

    @Override
    public void delPrincipal(String principal,
                             boolean principalAsUsername) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }

        // Same realm rewrite as addPrincipal, so calling with the same flag targets the same
        // account name that was created.
        String username = principal.split("@")[0];
        String krb5Principal = username + "@" + this.realm;
        if (principalAsUsername) {
            username = krb5Principal;
        }

        GuardianClientV2 guardianClient = GuardianClientV2Factory.getInstance(conf);
        // The server deletes by account name, not by Kerberos principal.
        guardianClient.deleteUser(username);
    }

    /**
     * generate a key for given principal with password to keytab.
     * usually this operation is on local
     */
    @Override
    public Keytab addEntry(final String principal, final String password) throws Exception {
        Keytab keytab = new Keytab();
        List<KeytabEntry> entries = new ArrayList<>();
        // KerberosKeyFactory derives one key per encryption type from the principal and password.
        // Each key becomes an entry stamped with the current time.
        for (Map.Entry<EncryptionType, EncryptionKey> keyEntry :
                KerberosKeyFactory.getKerberosKeys(principal, password).entrySet()) {
            EncryptionKey key = keyEntry.getValue();
            // The narrowing cast keeps only the low 8 bits of the key version, so version 256
            // would be stored as 0.
            byte keyVersion = (byte) key.getKeyVersion();
            entries.add(new KeytabEntry(principal, PRINCIPAL_TYPE, new KerberosTime(), keyVersion, key));
        }

        keytab.setEntries(entries);
        return keytab;
    }

    @Override
    public void changePasswordWithRandkey(String pricipal) throws Exception {
        // Same random 20-character letters-and-digits password as addPrincipalWithRandkey, and it
        // is likewise not returned.
        changePassword(pricipal, RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()));
    }

    @Override
    public void changePassword(final String principal, final String password) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }
        GuardianClientV2 guardianClient = GuardianClientV2Factory.getInstance(conf);
        // Unlike add and delete, the principal is passed through as given, with no realm rewrite.
        guardianClient.resetUserPassword(principal, password);
    }

    GuardianConfiguration getConf() {
        return conf;
    }

    /**
     * Starts from values in a fresh GuardianConfiguration (or their defaults), and lets setters
     * replace them before build().
     */
    public static class Builder {

        private String user;
        private String password;
        private String realm;
        private String address;
        private boolean isSystem;
        private boolean tlsEnabled;
        /**
         * build() writes into this same instance and hands it to the KadminV2, so two builds from
         * one Builder share one configuration object.
         */
        private GuardianConfiguration conf = new GuardianConfiguration();

        public Builder() {
            this.user = conf.get(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname, GuardianVars.GUARDIAN_CONNECTION_USERNAME.defaultVal);
            this.password = conf.get(GuardianVars.GUARDIAN_CONNECTION_PASSWORD.varname, GuardianVars.GUARDIAN_CONNECTION_PASSWORD.defaultVal);
            this.address = conf.get(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname, GuardianVars.GUARDIAN_SERVER_ADDRESS.defaultVal);
            this.realm = conf.get(GuardianVars.GUARDIAN_KERBEROS_REALM.varname, GuardianVars.GUARDIAN_KERBEROS_REALM.defaultVal);
            this.isSystem = conf.getBoolean(GuardianVars.GUARDIAN_CONNECTION_USER_ISSYETEM.varname, GuardianVars.GUARDIAN_CONNECTION_USER_ISSYETEM.defaultBoolVal);
            this.tlsEnabled = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.varname, GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.defaultBoolVal);
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder realm(String realm) {
            this.realm = realm;
            return this;
        }

        public Builder isSystem(boolean isSystem) {
            this.isSystem = isSystem;
            return this;
        }

        public Builder tlsEnabled(boolean tlsEnabled) {
            this.tlsEnabled = tlsEnabled;
            return this;
        }

        public KadminV2 build() {
            // The effective values must be written back because the client factory reads its
            // settings only from conf, not from these fields.
            conf.set(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname, this.user);
            conf.set(GuardianVars.GUARDIAN_CONNECTION_PASSWORD.varname, this.password);
            conf.set(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname, this.address);
            conf.set(GuardianVars.GUARDIAN_KERBEROS_REALM.varname, this.realm);
            conf.setBoolean(GuardianVars.GUARDIAN_CONNECTION_USER_ISSYETEM.varname, isSystem);
            conf.setBoolean(GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.varname, tlsEnabled);

            // make client simple, so override auth mode, cache and heartbeat report.
            conf.set(GuardianVars.GUARDIAN_CLIENT_AUTH_MODE.varname, GuardianVars.GUARDIAN_CLIENT_AUTH_MODE.defaultVal);
            conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);
            conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_CACHE_ENABLED.varname, false);

            return new KadminV2(this);
        }
    }
}
