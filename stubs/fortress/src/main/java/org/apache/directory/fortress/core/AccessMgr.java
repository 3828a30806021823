/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;

/**
 * Sessions and access checks.
 */
public interface AccessMgr {
    /**
     * A session for a regular user. Unless trusted, the user's password is checked against the
     * directory (PasswordException 1013 when wrong, 1016 when locked). FinderException 1005 for an
     * unknown user.
     */
    Session createSession(User user, boolean isTrusted) throws SecurityException;

    /**
     * As above for a regular or a system user. A trusted session for a user without an entry of
     * that kind has no internal user id.
     */
    Session createSession(User user, boolean isTrusted, boolean isSystem) throws SecurityException;

    /**
     * Whether the session's user holds the permission: directly, through roles (assigned to the
     * user or to the user's groups, and their parent roles) or through groups (granted to one of
     * the user's groups, or heritably to an ancestor of one). Administrative permissions are held
     * directly or through administrative roles.
     */
    boolean checkAccess(Session session, Permission perm) throws SecurityException;
}
