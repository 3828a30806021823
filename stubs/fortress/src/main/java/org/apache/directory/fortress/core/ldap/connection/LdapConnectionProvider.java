/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.ldap.connection;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.fortress.core.util.Config;
import org.apache.directory.fortress.core.util.crypto.EncryptUtil;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapConnectionPool;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.ValidatingPoolableLdapConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connections to the directory named in fortress.properties: a pool of connections bound as the
 * configured admin, and fresh unbound connections for checking a user's own password.
 */
public final class LdapConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(LdapConnectionProvider.class);
    private static LdapConnectionProvider instance;

    private final LdapConnectionPool adminPool;

    private LdapConnectionProvider() {
        Config config = Config.getInstance();
        LdapConnectionConfig adminConfig = connectionConfig();
        adminConfig.setName(config.getProperty("admin.user"));
        String password = config.getProperty("admin.pw");
        adminConfig.setCredentials(EncryptUtil.isEnabled() ? EncryptUtil.decrypt(password) : password);
        GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
        poolConfig.maxActive = 10;
        poolConfig.testOnBorrow = true;
        poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        // An open connection keeps (non-daemon) network threads; closing the idle ones lets a JVM
        // whose work has ended, such as a server whose startup failed, exit.
        poolConfig.timeBetweenEvictionRunsMillis = 1000;
        poolConfig.minEvictableIdleTimeMillis = 5000;
        poolConfig.numTestsPerEvictionRun = -1;
        adminPool = new LdapConnectionPool(new ValidatingPoolableLdapConnectionFactory(adminConfig), poolConfig);
    }

    public static synchronized LdapConnectionProvider getInstance() {
        if (instance == null) {
            instance = new LdapConnectionProvider();
        }
        return instance;
    }

    /** A pooled connection bound as the admin; give it back with closeAdminConnection. */
    public LdapConnection getAdminConnection() throws LdapException {
        return adminPool.getConnection();
    }

    public void closeAdminConnection(LdapConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            adminPool.releaseConnection(connection);
        } catch (LdapException e) {
            LOG.warn("Cannot return an admin connection to the pool", e);
        }
    }

    /** A new, unbound connection; the caller binds and closes it. */
    public LdapNetworkConnection getUserConnection() {
        return new LdapNetworkConnection(connectionConfig());
    }

    private static LdapConnectionConfig connectionConfig() {
        Config config = Config.getInstance();
        LdapConnectionConfig connectionConfig = new LdapConnectionConfig();
        connectionConfig.setLdapHost(config.getProperty("host"));
        connectionConfig.setLdapPort(config.getInt("port"));
        connectionConfig.setUseSsl(config.getBoolean("enable.ldap.ssl", false));
        return connectionConfig;
    }
}
