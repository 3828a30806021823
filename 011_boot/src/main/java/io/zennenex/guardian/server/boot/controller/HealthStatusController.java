/*
 * Serves GET /api/v1/health and returns the HealthStatus produced by the static
 * ConnectionStatusMonitor.checkConnection call.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.core.metrics.connectioncheck.ConnectionStatusMonitor;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/health")
@Api(tags = "health", description = "Health")
public class HealthStatusController {

    @GetMapping
    @ApiOperation("Check health status")
    @Auditable(field = AuditField.GUARDIAN,
            requestClass = "GetHealthStatusRequest",
            level = AuditLevel.READ,
            operationFormat = "Get health status")
    public HealthStatus getStatus() {
        // Reads no request input and no Fortress session, unlike the login-based controllers. The
        // monitor's result is returned exactly as given.
        return ConnectionStatusMonitor.checkConnection();
    }
}
