/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * An organization unit of users or of permissions; equal when type and name (any case) match.
 */
public class OrgUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        USER,
        PERM
    }

    private String name;
    private String description;
    private Type type;
    private final Set<String> parents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> children = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public OrgUnit() {
    }

    public OrgUnit(String name, Type type) {
        this.name = name;
        this.type = type;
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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrgUnit)) {
            return false;
        }
        OrgUnit that = (OrgUnit) o;
        return type == that.type && (name == null ? that.name == null : name.equalsIgnoreCase(that.name));
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name == null ? null : name.toLowerCase());
    }
}
