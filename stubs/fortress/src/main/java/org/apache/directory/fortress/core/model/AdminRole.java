/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * An administrative role of delegated administration: users assigned to it hold the
 * administrative permissions granted to it. osU/osP name the user and permission organization
 * units it administers.
 */
public class AdminRole extends Role {
    private static final long serialVersionUID = 1L;

    private Set<String> osUSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private Set<String> osPSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public AdminRole() {
    }

    public AdminRole(String name) {
        super(name);
    }

    public Set<String> getOsUSet() {
        return osUSet;
    }

    public void setOsUSet(Set<String> osUSet) {
        this.osUSet = osUSet;
    }

    public Set<String> getOsPSet() {
        return osPSet;
    }

    public void setOsPSet(Set<String> osPSet) {
        this.osPSet = osPSet;
    }
}
