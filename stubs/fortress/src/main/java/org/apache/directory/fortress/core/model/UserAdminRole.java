/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

/**
 * The assignment of an administrative role (name) to a user.
 */
public class UserAdminRole extends UserRole {
    private static final long serialVersionUID = 1L;

    public UserAdminRole(String userId, String name) {
        super(userId, name);
    }
}
