/*
 * Reports server health as one overall Status plus an optional map from part name to its own
 * Status. It is built whole by the two-argument constructor or filled through the setters.
 */
package io.zennenex.guardian.common.model.metrics;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "HealthStatus", description = "Health of the server")
public class HealthStatus {

    @ApiModelProperty(required = true, value = "overall status")
    private Status status;

    /**
     * Null when built with the no-arg constructor. The map is kept by reference, and nothing here
     * ties the overall status to the detail entries.
     */
    @ApiModelProperty(value = "status of each part")
    private Map<String, Status> details;

    public HealthStatus() {
    }

    public HealthStatus(Status status, Map<String, Status> details) {
        this.status = status;
        this.details = details;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<String, Status> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Status> details) {
        this.details = details;
    }
}
