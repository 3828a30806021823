/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A registered service as the library models it (only converted to and from the server's
 * ServiceVo; no manager stores it).
 */
public class Service implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    private String serviceType;
    private List<String> serviceHosts;
    private String serviceLastHost;
    private long timestamp;
    private String description;
    private String serviceConfig;

    public Service() {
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

    public void setServiceHosts(List<String> serviceHosts) {
        this.serviceHosts = serviceHosts;
    }

    public void setServiceLastHost(String serviceLastHost) {
        this.serviceLastHost = serviceLastHost;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(String serviceConfig) {
        this.serviceConfig = serviceConfig;
    }
}
