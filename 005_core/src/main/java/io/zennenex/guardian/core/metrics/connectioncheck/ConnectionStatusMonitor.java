/*
 * Builds a combined health report by running the directory check and then the database check on
 * every call, recording each as UP or DOWN under "ApacheDs" and "Database".
 */
package io.zennenex.guardian.core.metrics.connectioncheck;

import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.common.model.metrics.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * {@code ConnectionStatusMonitor} provides methods to check health status of apacheds and database.
 *
 */
public class ConnectionStatusMonitor {
    private static final ApacheDsConnectionStatus DS_CONNECTION_STATUS = new ApacheDsConnectionStatus();

    public static HealthStatus checkConnection(){
        boolean adsConnected = DS_CONNECTION_STATUS.isConnected();
        boolean dbConnected = DatabaseConnectionStatus.connectionTest();
        Map<String, Status> details = new HashMap<>();
        details.put("ApacheDs", adsConnected? Status.UP: Status.DOWN);
        details.put("Database", dbConnected? Status.UP: Status.DOWN);

        // Both must pass; for example, directory up and database down gives details {ApacheDs: UP,
        // Database: DOWN} and an overall DOWN.
        Status overallStatus = (adsConnected && dbConnected)? Status.UP: Status.DOWN;

        return new HealthStatus(overallStatus, details);
    }

}
