/*
 * Receives heartbeats at PUT /api/v1/heartbeat/{serviceName} and passes the service name straight
 * to HeartbeatProcessor.acceptHeartbeat, which does all the work.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.resource.HeartbeatProcessor;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/heartbeat")
@Api(tags = "heartbeat", description = "Heartbeat")
public class HeartbeatController {

    /**
     * Supplied through the only constructor, so Spring must provide a HeartbeatProcessor to create
     * this controller.
     */
    private HeartbeatProcessor heartbeatProcessor;

    @Autowired
    public HeartbeatController(HeartbeatProcessor heartbeatProcessor) {
        this.heartbeatProcessor = heartbeatProcessor;
    }

    @PutMapping("/{serviceName}")
    @ApiOperation(value = "Send a heartbeat", notes = "Internal use")
    @Auditable(field = AuditField.GUARDIAN,
            requestClass = "ProcessHeartbeatRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Heartbeat received from service [%s]")
    public void accept(@PathVariable("serviceName") String serviceName) throws GuardianException {
        // No Fortress session is read, and the service name from the path is the only input. Any
        // GuardianException from the processor propagates to the caller.
        heartbeatProcessor.acceptHeartbeat(serviceName);
    }
}
