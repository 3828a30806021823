/*
 * Reports whether the LDAP directory answers by borrowing the admin connection from the fortress
 * connection provider and validating it with a lookup validator. The connection is returned to the
 * provider on every path. The JMX getter delegates to the static test, so both give the same
 * answer.
 */
package io.zennenex.guardian.core.metrics.connectioncheck;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.fortress.core.ldap.connection.LdapConnectionProvider;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LookupLdapConnectionValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApacheDsConnectionStatus implements ConnectionStatusMXBean {
    private static final Logger LOG = LoggerFactory.getLogger(ApacheDsConnectionStatus.class);

    /**
     * One validator instance is shared by every check.
     */
    private static final LookupLdapConnectionValidator VALIDATOR = new LookupLdapConnectionValidator();

    @Override
    public boolean isConnected() {
        return connectionTest();
    }

    /**
     * Use basic connection validator to test ApacheDs connection.
     *
     * @return true for operating normally and false for meet exceptions
     */
    public static boolean connectionTest() {
        LdapConnectionProvider connectionProvider = LdapConnectionProvider.getInstance();
        LdapConnection connection = null;
        try {
            connection = connectionProvider.getAdminConnection();
            return VALIDATOR.validate(connection);
        } catch (LdapException le) {
            LOG.warn("ApacheDs connection test failed: ", le);
        } finally {
            // Runs even when getAdminConnection threw, in which case connection is still null and
            // that null is what gets passed back.
            connectionProvider.closeAdminConnection(connection);
        }
        // Reached only after an LdapException; other runtime exceptions propagate to the caller.
        return false;
    }
}
