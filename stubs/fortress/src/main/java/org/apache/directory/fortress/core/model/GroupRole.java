/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

/**
 * The assignment of a role to a group.
 */
public class GroupRole {
    private final String groupName;
    private final String roleName;

    public GroupRole(String groupName, String roleName) {
        this.groupName = groupName;
        this.roleName = roleName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getRoleName() {
        return roleName;
    }
}
