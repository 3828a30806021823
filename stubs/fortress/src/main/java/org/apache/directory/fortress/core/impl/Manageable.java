/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.Collections;

import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.Session;

/**
 * A manager made for a session checks, before each operation, that the session's user holds the
 * administrative permission named by the manager's class and the operation (directly or through
 * the administrative roles on the user's entry); one made without a session is privileged.
 */
abstract class Manageable {
    private final Session contextSession;

    Manageable(Session contextSession) {
        this.contextSession = contextSession;
    }

    final Session contextSession() {
        return contextSession;
    }

    final void assertAdmin(String operation) throws SecurityException {
        if (contextSession == null) {
            return;
        }
        String object = getClass().getName();
        String userId = contextSession.getUserId();
        if (!RbacState.get().checkAdmin(userId, DirectoryUsers.get().adminRoles(userId, null),
            Collections.singletonList(object), operation)) {
            throw new AuthorizationException(ErrorIds.USER_ADMIN_NOT_AUTHORIZED, "User " + contextSession.getUserId()
                + " is not authorized for " + object + "." + operation);
        }
    }
}
