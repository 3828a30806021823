/*
 * Carries a service registered with Guardian as an API model: its name and type, connection
 * configs, host list, cluster, status, and registration, heartbeat and offline times. Identity
 * rests only on serviceName and serviceType, which equals and hashCode both use, so two instances
 * with different hosts or configs still compare equal. Hosts can be replaced as a whole with
 * setServiceHosts, or appended with addServiceHosts, which creates the list on first use. toString
 * renders every field except configs, with the hosts going through StringUtils.asString.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.ArrayUtils;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@ApiModel(value = "ServiceVo", description = "Hadoop service registered with Guardian")
public class ServiceVo {

    /**
     * equals and hashCode both dereference this without a null check, so it must be set before
     * either is called.
     */
    @ApiModelProperty(required = true, value = "service name (id)")
    String serviceName;
    @ApiModelProperty(required = false, value = "service type")
    String serviceType;
    @ApiModelProperty(required = false, value = "service descriptions")
    String description;
    @ApiModelProperty(required = false, value = "service configs used to connect to the service")
    Map<String, String> configs;
    @ApiModelProperty(required = false, value = "service hosts registered to guardian")
    List<String> serviceHosts;
    /**
     * Primitive, so it reads 0 until set, while the two Long timestamps below stay null when
     * unset.
     */
    @ApiModelProperty(required = false, value = "service register time (of latest registered service host)")
    long timestamp;
    @ApiModelProperty(required = false, value = "cluster service belong to")
    String clusterName;
    @ApiModelProperty(required = false, value = "service status")
    ServiceStatus serviceStatus;
    @ApiModelProperty(required = false, value = "last timestamp service sends a heartbeat")
    Long lastHeartbeatTimestamp;
    @ApiModelProperty(required = false, value = "service offline timestamp")
    Long offlineTimestamp;

    public ServiceVo() {
    }

    /**
     * Takes the type before the name. Every other field keeps its default: null, or 0 for
     * timestamp.
     */
    public ServiceVo(String serviceType, String serviceName) {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, String> configs) {
        this.configs = configs;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public List<String> getServiceHosts() {
        return serviceHosts;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }

        ServiceVo serviceVo = (ServiceVo) o;

        // Compared from this side only, so this object's name must be non-null even when the
        // other's is null.
        if( !serviceName.equals(serviceVo.serviceName) ) {
            return false;
        }
        // Null-safe: two null types match, and a null type never matches a non-null one.
        return serviceType != null ? serviceType.equals(serviceVo.serviceType) : serviceVo.serviceType == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, mixed with the usual factor 31, so equal objects
        // give equal hashes; a null type contributes 0.
        int result = serviceName.hashCode();
        result = 31 * result + (serviceType != null ? serviceType.hashCode() : 0);
        return result;
    }

    /**
     * Appends in argument order and keeps duplicates. For example, on a null list,
     * addServiceHosts("h1", "h2") gives [h1, h2], and a later addServiceHosts("h1") gives [h1, h2,
     * h1].
     */
    public void addServiceHosts(String ...serviceHosts) {
        if(ArrayUtils.isNotEmpty(serviceHosts)) {
            // The list is created only when there is something to add, so a call with no hosts
            // leaves a null list null.
            if(this.serviceHosts == null) {
                this.serviceHosts = new ArrayList<String>();
            }

            Collections.addAll(this.serviceHosts, serviceHosts);
        }
    }

    public void setServiceHosts(List<String> serviceHosts) {
        this.serviceHosts = serviceHosts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getLastHeartbeatTimestamp() {
        return lastHeartbeatTimestamp;
    }

    public void setLastHeartbeatTimestamp(Long lastHeartbeatTimestamp) {
        this.lastHeartbeatTimestamp = lastHeartbeatTimestamp;
    }

    public Long getOfflineTimestamp() {
        return offlineTimestamp;
    }

    public void setOfflineTimestamp(Long offlineTimestamp) {
        this.offlineTimestamp = offlineTimestamp;
    }

    @Override
    public String toString() {
        return "ServiceVo{" +
                "serviceType='" + serviceType + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", description='" + description + '\'' +
                ", timestamp=" + timestamp +
                ", serviceHosts=" + StringUtils.asString(serviceHosts) +
                ", clusterName=" + clusterName +
                ", serviceStatus=" + serviceStatus +
                ", lastHeartbeatTimestamp=" + lastHeartbeatTimestamp +
                ", offlineTimestamp=" + offlineTimestamp +
                '}';
    }

    /**
     * Held in serviceStatus, which stays null until it is set.
     */
    public enum ServiceStatus {
        ONLINE, OFFLINE
    }
}
