/*
 * Holds the input of a resource lookup: which service to query, what the user has typed so far,
 * which resource type to complete, and the resources already chosen. It has only the implicit
 * no-argument constructor, so every field starts null until its setter is called. No accessor
 * copies or validates anything.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

/**
 * A resource lookup request; its properties are copied by name into the lookup context.
 */
@ApiModel(value = "ResourceLookupVo", description = "Resource lookup request")
public class ResourceLookupVo {

    @ApiModelProperty(required = true, value = "service type")
    private String serviceType;

    @ApiModelProperty(required = true, value = "service name")
    private String serviceName;

    /**
     * May be partial or null; nothing here trims or checks it.
     */
    @ApiModelProperty(value = "what the user typed so far")
    private String userInput;

    @ApiModelProperty(value = "type of the resource to look up")
    private String resourceName;

    /**
     * Maps a resource type to the names already chosen for it. The map and its lists are stored
     * and returned by reference.
     */
    @ApiModelProperty(value = "resources already chosen, by type")
    private Map<String, List<String>> resources;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public Map<String, List<String>> getResources() {
        return resources;
    }

    public void setResources(Map<String, List<String>> resources) {
        this.resources = resources;
    }
}
