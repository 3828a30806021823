/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

/**
 * Thrown for a password that is wrong or breaks the password policy.
 */
public class PasswordException extends SecurityException {
    public PasswordException(int errorId, String msg) {
        super(errorId, msg);
    }

    public PasswordException(int errorId, String msg, Throwable cause) {
        super(errorId, msg, cause);
    }
}
