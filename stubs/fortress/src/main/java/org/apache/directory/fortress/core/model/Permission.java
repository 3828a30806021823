/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * An operation (opName) on a permission object. The object is named by a path (objName, the
 * "dataSource") inside a component (ou). Administrative permissions name a manager class as the
 * object and one of its operations. The principal sets are filled when a permission is read back:
 * users, roles and groups it is granted to, the groups it is granted to heritably (passed down to
 * their descendant groups), and those granted it with the grant option.
 */
public class Permission implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> objName;
    private String opName;
    private String ou;
    private boolean admin;
    private boolean grantable;
    private boolean heritable;
    private final Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> roles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> heritableGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> grantableUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> grantableRoles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> grantableGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public Permission() {
    }

    public Permission(List<String> objName) {
        this.objName = objName;
    }

    public Permission(List<String> objName, String opName) {
        this.objName = objName;
        this.opName = opName;
    }

    public Permission(List<String> objName, String opName, boolean admin) {
        this.objName = objName;
        this.opName = opName;
        this.admin = admin;
    }

    public List<String> getObjName() {
        return objName;
    }

    public void setObjName(List<String> objName) {
        this.objName = objName;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isGrantable() {
        return grantable;
    }

    public void setGrantable(boolean grantable) {
        this.grantable = grantable;
    }

    public boolean isHeritable() {
        return heritable;
    }

    public void setHeritable(boolean heritable) {
        this.heritable = heritable;
    }

    public Set<String> getUsers() {
        return users;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public Set<String> getHeritableGroups() {
        return heritableGroups;
    }

    public Set<String> getGrantableUsers() {
        return grantableUsers;
    }

    public Set<String> getGrantableRoles() {
        return grantableRoles;
    }

    public Set<String> getGrantableGroups() {
        return grantableGroups;
    }

    @Override
    public String toString() {
        return "Permission{" + ou + ", " + objName + ", " + opName + (admin ? ", admin" : "") + "}";
    }
}
