/*
 * Immutable record of a resource and who owns it, created only through its nested builder. The
 * private constructor copies the builder's values and derives `dataNode` from the last element of
 * the data-source path. The builder has no setter for `dataNode`, so it is always derived.
 */
package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.model.PrincipalType;

import java.util.List;

/**
 * Describes a resource and its owner.
 */
public class ResourceOwnerEntry {

    /**
     * The list is stored as given, not copied, so changes made to it later are seen here.
     */
    private List<String> datasource;

    /**
     * Last path element: ["hive","db1","t1"] gives "t1". It stays null when the path is null or
     * empty.
     */
    private String dataNode;

    private ResourceEntry.Type resourceType;

    private String ownerName;

    private PrincipalType ownerType;

    public static class Builder {

        private List<String> datasource;
        private ResourceEntry.Type resourceType;
        private String ownerName;
        private PrincipalType ownerType;

        public Builder() {
        }

        public Builder datasource(List<String> datasource) {
            this.datasource = datasource;
            return this;
        }

        public Builder resourceType(ResourceEntry.Type resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder ownerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        public Builder ownerType(PrincipalType ownerType) {
            this.ownerType = ownerType;
            return this;
        }

        /**
         * Each call builds a new entry. Entries built from the same builder share its datasource
         * list.
         */
        public ResourceOwnerEntry build() {
            return new ResourceOwnerEntry(this);
        }

    }

    private ResourceOwnerEntry(Builder builder) {
        datasource = builder.datasource;
        resourceType = builder.resourceType;
        ownerName = builder.ownerName;
        ownerType = builder.ownerType;
        // The guard keeps `get(size - 1)` from being called on an empty list.
        if (datasource != null && !datasource.isEmpty()) {
            dataNode = datasource.get(datasource.size() - 1);
        }
    }

    public List<String> getDatasource() {
        return datasource;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public PrincipalType getOwnerType() {
        return ownerType;
    }

    public String getDataNode() {
        return dataNode;
    }

    public ResourceEntry.Type getResourceType() {
        return resourceType;
    }

    @Override
    public String toString() {
        // Shows the datasource, owner name and owner type only. The derived node and the resource
        // type are not printed.
        return "ResourceOwnerEntry{" +
                "datasource=" + datasource +
                ", ownerName='" + ownerName + '\'' +
                ", ownerType=" + ownerType +
                '}';
    }
}
