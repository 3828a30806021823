/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

/**
 * Thrown for an administrative permission the session's user lacks.
 */
public class AuthorizationException extends SecurityException {
    public AuthorizationException(int errorId, String msg) {
        super(errorId, msg);
    }

    public AuthorizationException(int errorId, String msg, Throwable cause) {
        super(errorId, msg, cause);
    }
}
