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
 * A group of users. Members and owners are user DNs (an empty member value is kept as given);
 * roles are the names of the roles assigned to the group, heritableRoles those assigned so that
 * they pass down to its descendant groups. Parents are the groups it inherits from.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String protocol;
    private boolean memberDn;
    private final Properties properties = new Properties();
    private final List<String> members = new ArrayList<>();
    private final List<String> owners = new ArrayList<>();
    private final Set<String> roles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> heritableRoles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> parents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> children = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private String gidNumber;
    private String createTime;
    private String modifyTime;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** Members are given as DNs. */
    public void setMemberDn(boolean memberDn) {
        this.memberDn = memberDn;
    }

    /** Adds a member. */
    public void setMember(String member) {
        members.add(member);
    }

    public List<String> getMembers() {
        return members;
    }

    public List<String> getOwners() {
        return owners;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getHeritableRoles() {
        return heritableRoles;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getGidNumber() {
        return gidNumber;
    }

    public void setGidNumber(String gidNumber) {
        this.gidNumber = gidNumber;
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
        return "Group{" + name + "}";
    }
}
