/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

/**
 * Thrown for an entity that does not exist.
 */
public class FinderException extends SecurityException {
    public FinderException(int errorId, String msg) {
        super(errorId, msg);
    }

    public FinderException(int errorId, String msg, Throwable cause) {
        super(errorId, msg, cause);
    }
}
