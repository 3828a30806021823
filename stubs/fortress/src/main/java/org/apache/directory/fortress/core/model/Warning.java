/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;

/**
 * A warning given with a session: 11 the password expires soon, 12 a grace login was used.
 */
public class Warning implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int PASSWORD_EXPIRATION = 11;
    public static final int PASSWORD_GRACE = 12;

    private final int id;
    private final String msg;

    public Warning(int id, String msg) {
        this.id = id;
        this.msg = msg;
    }

    public int getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }
}
