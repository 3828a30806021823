package io.zennenex.guardian.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One resource found by a lookup: its full name (e.g. "root.default", "db.table"), its own name
 * (e.g. "default", "table") and its type. Two entries are equal when all three are.
 */
public class ResourceEntry {

    public enum Type {
        DIRECTORY, FILE, SCHEDULER_TYPE, POOL, QUEUE, DATABASE, TABLE, VIEW, COLUMN, FUNCTION, APP, DBLINK, GRAPH,
        LABEL, ATTRIBUTE, TOPIC, GROUP, CLUSTER, INDEX, DOMAIN, PROJECT, DIMENSION, CUBE_MODEL, CUBE, WORKSPACE,
        WORKFLOW, DASHBOARD, SLICE, DATASET, HDFSCONNECTION
    }

    private String fullName;
    private String name;
    private Type type;

    public ResourceEntry() {
    }

    public ResourceEntry(String fullName, String name, Type type) {
        this.fullName = fullName;
        this.name = name;
        this.type = type;
    }

    public String getFullName() {
        return fullName;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * The entries of a that are not in b, in the order of a.
     */
    public static List<ResourceEntry> difference(List<ResourceEntry> a, List<ResourceEntry> b) {
        List<ResourceEntry> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceEntry)) {
            return false;
        }
        ResourceEntry that = (ResourceEntry) o;
        return Objects.equals(fullName, that.fullName) && Objects.equals(name, that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullName, name, type);
    }

    @Override
    public String toString() {
        return "ResourceEntry{fullName='" + fullName + "', name='" + name + "', type=" + type + '}';
    }
}
