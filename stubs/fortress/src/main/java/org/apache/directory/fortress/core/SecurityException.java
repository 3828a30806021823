/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

/**
 * Base of the library's checked exceptions: an error id the callers compare, a message and, for
 * directory failures, the LDAP exception as cause.
 */
public class SecurityException extends Exception {
    private final int errorId;

    public SecurityException(int errorId, String msg) {
        super(msg);
        this.errorId = errorId;
    }

    public SecurityException(int errorId, String msg, Throwable cause) {
        super(msg, cause);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
