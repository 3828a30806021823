/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;

/**
 * The assignment of a role (name) to a user.
 */
public class UserRole implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId;
    private String name;

    public UserRole(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + userId + ", " + name + "}";
    }
}
