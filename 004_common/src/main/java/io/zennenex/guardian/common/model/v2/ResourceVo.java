package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "NodeVo", description = "Guardian resource view object representing a resource")
public class ResourceVo {

    /**
     * The three- and four-argument constructors leave the id at 0; only the Builder and setId set
     * it.
     */
    @ApiModelProperty(required = false, value = "resource id")
    long id;

    @ApiModelProperty(required = true, value = "Service type")
    String serviceType;

    @ApiModelProperty(required = true, value = "Service name")
    String serviceName;

    /**
     * Order matters here, because equals compares the list element by element; the same nodes in a
     * different order make an unequal resource.
     */
    @ApiModelProperty(required = true, value = "The NodeVo list representing the resource")
    List<NodeVo> dataSource;

    /**
     * Defaults to 0 when not given. It takes part in equals and hashCode, unlike id.
     */
    @ApiModelProperty(required = false, value = "The external id for the service using Guardian")
    long externalId;

    public ResourceVo() {
    }

    /**
     * Leaves id and externalId at 0 and keeps the caller's list itself, so later edits to that
     * list change this resource.
     */
    public ResourceVo(String serviceType, String serviceName, List<NodeVo> dataSource) {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
        this.dataSource = dataSource;
    }

    public ResourceVo(String serviceType, String serviceName, List<NodeVo> dataSource, long externalId) {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
        this.dataSource = dataSource;
        this.externalId = externalId;
    }

    /**
     * Takes all five values from the builder, including the builder's list by reference. Two
     * builds from one builder therefore share one list, and a call to addNode after the first
     * build changes that earlier result too.
     */
    public ResourceVo(Builder builder) {
        id = builder.id;
        serviceType = builder.serviceType;
        serviceName = builder.serviceName;
        dataSource = builder.dataSource;
        externalId = builder.externalId;
    }

    /**
     * Returns the live list, not a copy; a null dataSource is returned as null.
     */
    public List<NodeVo> getDataSource() {
        return dataSource;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getExternalId() {
        return externalId;
    }

    public void setExternalId(long externalId) {
        this.externalId = externalId;
    }

    /**
     * Service type and name stay null here, so the result is a resource with a single node of type
     * GLOBAL and value *.
     */
    public static ResourceVo global() {
        return new Builder().addNode("GLOBAL", "*").build();
    }

    public static ResourceVo global(String serviceType, String serviceName) {
        return new Builder().serviceType(serviceType).serviceName(serviceName).addNode("GLOBAL", "*").build();
    }

    /**
     * A builder for another resource of the same service: service type and name are copied, the
     * data source is left for the caller.
     */
    public Builder service() {
        return new Builder().serviceType(serviceType).serviceName(serviceName);
    }

    public static class Builder {

        private long id;
        private String serviceType;
        private String serviceName;
        private List<NodeVo> dataSource;
        private long externalId;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder serviceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        /**
         * Creates the list on the first add. A Builder that never adds a node builds a resource
         * whose dataSource is null, not an empty list.
         */
        public Builder addNode(String type, String value) {
            if (dataSource == null) {
                dataSource = new ArrayList<>();
            }
            dataSource.add(new NodeVo(type, value));
            return this;
        }

        /**
         * Uses the same on-demand list creation and appends the node as it is; ArrayList accepts
         * null, so a null node is stored too.
         */
        public Builder addNode(NodeVo node) {
            if (dataSource == null) {
                dataSource = new ArrayList<>();
            }
            dataSource.add(node);
            return this;
        }

        /**
         * Replaces any nodes added so far. Later addNode calls append to this very list, so it
         * must accept additions.
         */
        public Builder dataSource(List<NodeVo> dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder externalId(long externalId) {
            this.externalId = externalId;
            return this;
        }

        public ResourceVo build() {
            return new ResourceVo(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResourceVo that = (ResourceVo) o;

        if (externalId != that.externalId) {
            return false;
        }
        if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null) {
            return false;
        }
        return dataSource != null ? dataSource.equals(that.dataSource) : that.dataSource == null;
    }

    @Override
    public int hashCode() {
        int result = serviceName != null ? serviceName.hashCode() : 0;
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (int) (externalId ^ (externalId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ResourceVo{" +
                "id=" + id +
                ", dataSource=" + dataSource +
                ", serviceType='" + serviceType + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", externalId=" + externalId +
                '}';
    }
}
