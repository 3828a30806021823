/*
 * Manages Kerberos principals stored as entries in an LDAP directory: it adds, deletes, lists and
 * re-passwords them, and builds keytabs either from the keys stored on an entry or from keys
 * derived locally from a password. Connection settings come from a classpath properties file, the
 * constructors or the chained setters. Each directory operation first calls initMaster, which can
 * replace hostname and port with values read from ZooKeeper. It then opens a fresh connection from
 * buildConfig, binds, and closes the connection when the operation ends. Principal entries are
 * written under ou=System,ou=People below the domain, while searches cover the whole ou=People
 * subtree.
 */
package io.zennenex.guardian.utils;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.server.kerberos.shared.crypto.encryption.KerberosKeyFactory;
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;
import org.apache.directory.shared.kerberos.KerberosTime;
import org.apache.directory.shared.kerberos.codec.KerberosDecoder;
import org.apache.directory.shared.kerberos.codec.types.EncryptionType;
import org.apache.directory.shared.kerberos.components.EncryptionKey;
import org.apache.directory.shared.kerberos.exceptions.KerberosException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Kadmin implements IKadmin {
    private static final Logger LOG = LoggerFactory.getLogger(Kadmin.class);
    /**
     * Passed as the name type of every keytab entry built here, both from stored keys and from
     * derived keys.
     */
    private static int PRINCIPAL_TYPE = 1;
    private static String PEOPLE_OU = "ou=People";
    private static String SYSTEM_OU = "ou=System," + PEOPLE_OU;
    /**
     * ZooKeeper path, relative to the base namespace, whose data holds the current server's
     * address and port as JSON.
     */
    private static String MASTER = "/master";

    /**
     * Starts as an empty configuration, so when the properties file is absent or fails to load,
     * every getter in the no-arg constructor falls back to its DsVars default.
     */
    private Configuration properties = new PropertiesConfiguration();

    /** kadmin user name */
    private String user;

    /** Whether the kadmin user lives under the System OU */
    private boolean isSystem;

    /** kadmin password */
    private String password;

    /** The guardian server hostname */
    private String hostname;

    /** The port of the guardian service */
    private int port;

    /** Whether enable TLS connection */
    private boolean tlsEnabled;

    /** The LDAP domain */
    private String domain;

    /** The Kerberos realm */
    private String realm;

    /** The ZooKeeper quorum **/
    private String zkQuorum;

    /** The ZooKeeper base node **/
    private String base;

    /**
     * Created lazily by getTrustManager and then reused for every TLS connection this instance
     * opens.
     */
    private TrustManager trustManagerInstance = null;

    /**
     * Each constant pairs a configuration key with a default and a description. PROPERTY_FILE is
     * the exception: its key is used as the classpath resource name of the properties file.
     */
    private enum DsVars {
        PROPERTY_FILE("guardian-ds.properties", "guardian-ds.properties", "ApacheDS property file"),
        DS_DOMAIN("guardian.ds.domain", "dc=tdh", "Ldap domain"),
        DS_LDAP_HOST("guardian.ds.ldap.host", "localhost", "The ldap server hostname"),
        DS_LDAP_PORT("guardian.ds.ldap.port", 10389, "The ldap port"),
        DS_LDAP_TLS_ENABLED("guardian.ds.ldap.tls.enabled", false, "whether enable TLS connection"),
        DS_REALM("guardian.ds.realm", "TDH", "The Kerberos realm");

        public final String varName;
        public final String defaultVal;
        public final String description;
        public final int defaultIntVal;
        public final Long defaultLongVal;
        public final boolean defaultBoolVal;

        /**
         * String defaults leave the numeric defaults at -1 and the boolean default at false. Only
         * the field matching the constructor's argument type is meaningful.
         */
        DsVars(String varName, String defaultVal, String description) {
            this.varName = varName;
            this.defaultVal = defaultVal;
            this.description = description;
            this.defaultIntVal = -1;
            this.defaultLongVal = -1L;
            this.defaultBoolVal = false;
        }

        DsVars(String varName, int defaultIntVal, String description) {
            this.varName = varName;
            this.defaultVal = String.valueOf(defaultIntVal);
            this.description = description;
            this.defaultIntVal = defaultIntVal;
            this.defaultLongVal = (long)defaultIntVal;
            this.defaultBoolVal = false;
        }

        DsVars(String varName, long defaultLongVal, String description) {
            this.varName = varName;
            this.defaultVal = String.valueOf(defaultLongVal);
            this.description = description;
            this.defaultIntVal = (int)defaultLongVal;
            this.defaultLongVal = defaultLongVal;
            this.defaultBoolVal = false;
        }

        DsVars(String varName, boolean defaultBoolVal, String description) {
            this.varName = varName;
            this.defaultVal = String.valueOf(defaultBoolVal);
            this.description = description;
            this.defaultIntVal = -1;
            this.defaultLongVal = -1L;
            this.defaultBoolVal = defaultBoolVal;
        }

        /**
         * Returns the configuration key, so a constant can stand in where the key string is
         * expected.
         */
        @Override
        public String toString() {
            return varName;
        }
    }

    public Kadmin() {
        Configurations configs = new Configurations();
        // The file is looked up on the classpath with this class's loader. If it is not found,
        // loading is skipped and all defaults apply.
        URL propsUrl = getClass().getClassLoader().getResource(DsVars.PROPERTY_FILE.varName);
        if (propsUrl != null) {
            try {
                properties = configs.properties(propsUrl);
            } catch (ConfigurationException e) {
                LOG.warn("Cannot load the specified configuration file: {}", propsUrl);
            }
        }
        this.domain = this.properties.getString(DsVars.DS_DOMAIN.varName, DsVars.DS_DOMAIN.defaultVal);
        this.realm = this.properties.getString(DsVars.DS_REALM.varName, DsVars.DS_REALM.defaultVal);
        this.hostname = this.properties.getString(DsVars.DS_LDAP_HOST.varName, DsVars.DS_LDAP_HOST.defaultVal);
        // Defaults to 10389 when the key is absent.
        this.port = this.properties.getInt(DsVars.DS_LDAP_PORT.varName, DsVars.DS_LDAP_PORT.defaultIntVal);
        // The bind user is fixed to a full DN here, so toUserDn passes it through unchanged. The
        // password stays unset unless setPassword is called.
        this.user = "uid=admin,ou=system";
        this.isSystem = false;
        this.base = "guardian";
        this.tlsEnabled = this.properties.getBoolean(DsVars.DS_LDAP_TLS_ENABLED.varName, DsVars.DS_LDAP_TLS_ENABLED.defaultBoolVal);
    }

    /**
     * Same as the eight-argument constructor with isSystem false. In both, zkQuorum and base stay
     * unset until their setters are called.
     */
    public Kadmin(String user, String password, String hostname, int port,
                  boolean tlsEnabled, String domain, String realm) {
        this(user, false, password, hostname, port, tlsEnabled, domain, realm);
    }

    public Kadmin(String user, boolean isSystem, String password, String hostname, int port,
                  boolean tlsEnabled, String domain, String realm) {
        this.user = user;
        this.isSystem = isSystem;
        this.password = password;
        this.hostname = hostname;
        this.port = port;
        this.tlsEnabled = tlsEnabled;
        this.domain = domain;
        this.realm = realm;
    }

    /**
     * Each setter returns this so calls can be chained. A new value only takes effect on the next
     * operation, because every operation builds its own connection config.
     */
    public Kadmin setUser(String user) {
        this.user = user;
        return this;
    }

    public Kadmin setIsSystem(boolean isSystem) {
        this.isSystem = isSystem;
        return this;
    }

    public Kadmin setPassword(String password) {
        this.password = password;
        return this;
    }

    public Kadmin setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public Kadmin setPort(int port) {
        this.port = port;
        return this;
    }

    public Kadmin setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
        return this;
    }

    public Kadmin setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Kadmin setZkQuorum(String zkQuorum) {
        this.zkQuorum = zkQuorum;
        return this;
    }

    public Kadmin setBase(String base) {
        this.base = base;
        return this;
    }

    public Kadmin setRealm(String realm) {
        this.realm = realm;
        return this;
    }

    /**
     * Finds the principal's entry by uid or by krb5PrincipalName and turns each stored krb5Key
     * value into one keytab entry. Every entry carries the stored key version and the current time
     * as its timestamp.
     */
    @Override
    public Keytab generateKeytab(String principal) throws Exception {
        byte kvno = 0;
        String principalName = null;
        List<byte[]> keys = null;

        // Must run before buildConfig, because it may overwrite hostname and port with the
        // master's values.
        initMaster();
        try (LdapNetworkConnection ldapConnection = new LdapNetworkConnection(buildConfig())) {
            ldapConnection.bind();
            // Escapes filter metacharacters, so a name such as a*b is matched literally and cannot
            // widen the search.
            String escapedPrincipal = FilterEncoder.encodeFilterValue(principal);
            String filter = String.format("(&(objectClass=krb5kdcEntry)(objectClass=krb5Principal)" +
                    "(|(uid=%s)(krb5PrincipalName=%s)))", escapedPrincipal, escapedPrincipal);
            // With an empty domain the search starts at the root DN. Otherwise it covers the whole
            // ou=People subtree, which includes the ou=System entries that addPrincipal creates.
            EntryCursor cursor = ldapConnection.search(StringUtils.isEmpty(domain) ?
                    new Dn("") : new Dn(PEOPLE_OU + "," + domain),
                    filter, SearchScope.SUBTREE, "krb5KeyVersionNumber", "krb5PrincipalName", "krb5Key");
            // If several entries match, the values of the last one returned overwrite those of the
            // earlier ones.
            while (cursor.next()) {
                Entry entry = cursor.get();
                // The stored version must fit in a signed byte (-128 to 127), otherwise parseByte
                // throws NumberFormatException. A missing attribute also throws, because parseByte
                // receives null.
                kvno = Byte.parseByte(getAttribute(entry, "krb5KeyVersionNumber"));
                principalName = getAttribute(entry, "krb5PrincipalName");
                keys = getAttributes(entry, "krb5Key");
            }
        }

        // Also reached when an entry matched but has no krb5PrincipalName attribute.
        if (principalName == null) {
            throw new Exception("Principal '" + principal +
                    "' cannot be found in the guardian service");
        }

        // keys is non-null here, since a non-null principalName means the loop ran at least once,
        // and getAttributes never returns null.
        if (keys.isEmpty()) {
            throw new Exception("Kerberos keys for principal '" + principal +
                    "' cannot be found in the guardian service");
        }

        Keytab keytab = new Keytab();
        List<KeytabEntry> entries = new ArrayList<>();
        for (byte[] key : keys) {
            entries.add(decodeKeytabEntry(principalName, kvno, key));
        }
        keytab.setEntries(entries);
        return keytab;
    }

    @Override
    public void addPrincipal(String principal, String userPassword) throws Exception {
        addPrincipal(principal, userPassword, false);
    }

    @Override
    public void addPrincipal(String principal, String userPassword, boolean principalAsUid) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }
        initMaster();

        // Keeps only the text before the first @ and re-attaches this instance's realm. For
        // example, alice@OTHER with realm TDH becomes alice@TDH, and the uid becomes alice.
        String uid = principal.split("@")[0];
        principal = uid + "@" + realm;
        // With principalAsUid the DN becomes uid=alice@TDH,ou=System,ou=People,dc=tdh instead of
        // uid=alice,... delPrincipal must later receive the same flag to build the same DN.
        if (principalAsUid) {
            uid = principal;
        }

        Entry entry = new DefaultEntry(new Dn("uid=" + uid + "," + SYSTEM_OU + "," + domain));

        entry.add("objectClass", "person");
        entry.add("objectClass", "krb5kdcEntry");
        entry.add("objectClass", "krb5Principal");
        entry.add("objectClass", "uidObject");
        entry.add("objectClass", "ftUserAttrs");
        entry.add("objectClass", "ftMods");
        // Each new entry gets a fresh random UUID as its ftId.
        entry.add("ftId", UUID.randomUUID().toString());

        entry.add("uid", uid);
        entry.add("cn", uid);
        entry.add("sn", uid);
        entry.add("userPassword", userPassword);
        entry.add("krb5PrincipalName", principal);
        // The entry is written with key version 0 and without a krb5Key attribute. generateKeytab
        // relies on krb5Key values being present on the entry.
        entry.add("krb5KeyVersionNumber", "0");

        try (LdapNetworkConnection ldapConnection = new LdapNetworkConnection(buildConfig())) {
            ldapConnection.bind();
            ldapConnection.add(entry);
        }
    }

    @Override
    public void addPrincipalWithRandkey(String principal, boolean principalAsUid) throws Exception {
        // The password is 20 characters drawn only from letters and digits, using SecureRandom. It
        // is not returned, so the caller cannot learn it.
        addPrincipal(principal, RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()),
                principalAsUid);
    }

    @Override
    public List<String> listPrincipals() throws Exception {
        return listPrincipals("");
    }

    @Override
    public List<String> listPrincipals(String prefix) throws Exception {
        initMaster();

        List<String> principals = new ArrayList<>();
        try (LdapNetworkConnection ldapConnection = new LdapNetworkConnection(buildConfig())) {
            ldapConnection.bind();
            // The escaped prefix is followed by an unescaped *, turning the value into a substring
            // match. An empty prefix therefore matches every principal entry.
            String filter = String.format("(&(objectClass=krb5kdcEntry)(objectClass=krb5Principal)" +
                    "(krb5PrincipalName=%s))", FilterEncoder.encodeFilterValue(prefix) + "*");
            EntryCursor cursor = ldapConnection.search(StringUtils.isEmpty(domain) ?
                    new Dn("") : new Dn(PEOPLE_OU + "," + domain),
                    filter, SearchScope.SUBTREE, "krb5PrincipalName");
            while (cursor.next()) {
                Entry entry = cursor.get();
                // Takes the first value of krb5PrincipalName. An entry lacking it contributes null
                // to the list.
                principals.add(getAttribute(entry, "krb5PrincipalName"));
            }
        }
        return principals;
    }

    @Override
    public void delPrincipal(String principal) throws Exception {
        delPrincipal(principal, false);
    }

    @Override
    public void delPrincipal(String principal, boolean principalAsUid) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }
        initMaster();

        // Normalises the name exactly as addPrincipal does, so the DN matches the one that
        // addPrincipal created for the same arguments.
        String uid = principal.split("@")[0];
        principal = uid + "@" + realm;
        if (principalAsUid) {
            uid = principal;
        }

        try (LdapNetworkConnection ldapConnection = new LdapNetworkConnection(buildConfig())) {
            ldapConnection.bind();
            ldapConnection.delete(new Dn("uid=" + uid + "," + SYSTEM_OU + "," + domain));
        }
    }

    /**
     * Works without any directory or ZooKeeper access. It derives one key per encryption type that
     * KerberosKeyFactory supports from the name and password, so the name is used exactly as
     * given, realm included.
     */
    @Override
    public Keytab addEntry(String principal, String password) throws Exception {
        Keytab keytab = new Keytab();
        List<KeytabEntry> entries = new ArrayList<>();

        Map<EncryptionType, EncryptionKey> keys =
                KerberosKeyFactory.getKerberosKeys(principal, password);
        for(Map.Entry<EncryptionType, EncryptionKey> keyEntry : keys.entrySet()) {
            EncryptionKey key = keyEntry.getValue();
            // The key's version is narrowed to a byte to fit the keytab entry.
            byte keyVersion = (byte) key.getKeyVersion();
            entries.add(new KeytabEntry(principal, PRINCIPAL_TYPE,
                    new KerberosTime(), keyVersion, key));
        }
        keytab.setEntries(entries);
        return keytab;
    }

    @Override
    public void changePasswordWithRandkey(String pricipal) throws Exception {
        // The new random password is discarded after the call, just as in addPrincipalWithRandkey.
        changePassword(pricipal, RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()));
    }

    @Override
    public void changePassword(String principal, String password) throws Exception {
        if (principal == null) {
            throw new IllegalArgumentException("principal cannot be null");
        }
        initMaster();

        try (LdapNetworkConnection ldapConnection = new LdapNetworkConnection(buildConfig())) {
            ldapConnection.bind();
            // Unlike add and delete, the argument is placed into the DN verbatim, without
            // stripping or re-adding the realm. The caller must pass the exact uid value the entry
            // was created with.
            ldapConnection.modify(new Dn("uid=" + principal + "," + SYSTEM_OU + "," + domain),
                    new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, "userPassword", password));
        }
    }

    /** Looks up the current master's address and port in ZooKeeper, if a quorum is configured. */
    private void initMaster() throws Exception {
        // When no quorum is set, the configured hostname and port are used unchanged.
        if (StringUtils.isNotEmpty(this.zkQuorum)) {
            // A new ZooKeeper client is built, started and closed on every call, and is scoped to
            // the base namespace. Retries back off exponentially from 3 seconds, up to 3 times.
            try (CuratorFramework zkClient = CuratorFrameworkFactory.builder()
                    .connectionTimeoutMs(60000)
                    .sessionTimeoutMs(18000)
                    .connectString(this.zkQuorum)
                    .retryPolicy(new ExponentialBackoffRetry(3000, 3))
                    .namespace(this.base).build()) {
                zkClient.start();
                // Throws if the master node is missing. The address and port fields must both be
                // present in the JSON, or getString and getInt throw.
                String json = new String(zkClient.getData().forPath(MASTER));
                JSONObject jsonObject = new JSONObject(json);
                this.hostname = jsonObject.getString("address");
                this.port = jsonObject.getInt("port");
            }
        }
    }

    private KeytabEntry decodeKeytabEntry(String principalName, byte keyVersion,
                                          byte[] encryptedKey) throws KerberosException {
        // Each stored krb5Key value is an encoded EncryptionKey structure. The decoder turns it
        // into the key type and bytes placed in the keytab entry.
        EncryptionKey encryptionKey = KerberosDecoder.decodeEncryptionKey(encryptedKey);
        KeytabEntry entry = new KeytabEntry(principalName, PRINCIPAL_TYPE,
                new KerberosTime(), keyVersion, encryptionKey);
        return entry;
    }

    /**
     * Returns the first value of the attribute as a string, or null when either the entry or the
     * attribute is absent.
     */
    private String getAttribute(Entry entry, String attributeName)
            throws LdapInvalidAttributeValueException {
        if (entry != null) {
            Attribute attr = entry.get(attributeName);
            if (attr != null) {
                return attr.getString();
            }
        }
        return null;
    }

    /**
     * Collects the raw bytes of every value of the attribute. It returns an empty list, never
     * null, when the entry or the attribute is missing.
     */
    private List<byte[]> getAttributes(Entry entry, String attributeName) {
        List<byte[]> attrValues = new ArrayList<>();
        if (entry != null) {
            Attribute attr = entry.get(attributeName);
            if (attr != null) {
                for (Value<?> value : attr) {
                    attrValues.add(value.getBytes());
                }
            }
        }
        return attrValues;
    }

    /** Uses the user as a DN if it parses as one, otherwise builds a DN from it. */
    private String toUserDn() {
        // The user is split on commas and tried as a DN. For example, uid=admin,ou=system parses
        // and is returned as is, whereas bob fails and becomes uid=bob,ou=People,dc=tdh, or
        // uid=bob,ou=System,ou=People,dc=tdh when isSystem is set.
        String[] updns = user.split(",");
        try {
            new Dn(updns);
        } catch (LdapInvalidDnException e) {
            return "uid=" + user + "," + (isSystem ? "ou=System," : "") + PEOPLE_OU + "," + domain;
        }
        return user;
    }

    /**
     * The connection binds as toUserDn() with the stored password. When TLS is enabled, the
     * connection uses SSL and checks the server through getTrustManager.
     */
    private LdapConnectionConfig buildConfig() {
        LdapConnectionConfig ldapConfig = new LdapConnectionConfig();
        ldapConfig.setLdapHost(hostname);
        ldapConfig.setLdapPort(port);
        ldapConfig.setName(toUserDn());
        ldapConfig.setCredentials(password);
        if (tlsEnabled) {
            ldapConfig.setUseSsl(true);
            ldapConfig.setTrustManagers(getTrustManager());
        }
        return ldapConfig;
    }

    private TrustManager getTrustManager() {
        if (trustManagerInstance == null) {
            trustManagerInstance = new DummyTrustManager();
        }
        return trustManagerInstance;
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the JVM's default trust store.
     * The first X509TrustManager it reports is returned.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize the default trust manager", e);
        }
        throw new IllegalStateException("No default X509 trust manager available");
    }

    /**
     * A non-static inner class that passes every check and the list of accepted issuers on to the
     * platform trust manager. That delegate is resolved once, when the instance is created.
     */
    class DummyTrustManager implements X509TrustManager {
        private final X509TrustManager delegate = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            delegate.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            delegate.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
