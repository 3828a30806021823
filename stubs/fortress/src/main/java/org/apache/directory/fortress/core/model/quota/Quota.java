/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model.quota;

import java.io.Serializable;
import java.util.List;

/**
 * A quota on a path (dataSource) inside a component; its properties are one JSON text. A quota
 * node without properties exists only as part of the path of others (or was cleared).
 */
public class Quota implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> dataSource;
    private final String component;
    private String properties;

    public Quota(List<String> dataSource, String component) {
        this.dataSource = dataSource;
        this.component = component;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public String getComponent() {
        return component;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "Quota{" + component + ", " + dataSource + "}";
    }
}
