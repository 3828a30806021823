/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * An RBAC role. Occupants are the DNs of the users assigned to it, groups the DNs of the groups
 * assigned to it; parents are the roles it inherits permissions from, children the roles that
 * inherit from it.
 */
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private final Properties properties = new Properties();
    private final List<String> occupants = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final Set<String> parents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> children = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private String createTime;
    private String modifyTime;

    public Role() {
    }

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public Properties getProperties() {
        return properties;
    }

    public List<String> getOccupants() {
        return occupants;
    }

    public List<String> getGroups() {
        return groups;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + "}";
    }
}
