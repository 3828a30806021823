package io.zennenex.guardian.core.metrics.connectioncheck;

/**
 * {@code ConnectionStatusMXBean} provides the JMX interface to report database and apacheds connection status.
 *
 */
public interface ConnectionStatusMXBean {
    /**
     * Check the connection between the server and LDAP-Server and Database.
     * @return whether the connection works normal or not.
     */
    boolean isConnected();
}
