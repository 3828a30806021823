/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.impl.GroupMgrImpl;
import org.apache.directory.fortress.core.model.Session;

/**
 * Creates GroupMgr instances: without a session a privileged one; with a session one whose
 * operations first check that the session's user holds the administrative permission
 * (org.apache.directory.fortress.core.impl.GroupMgrImpl, operation) and throw
 * AuthorizationException otherwise.
 */
public final class GroupMgrFactory {
    private GroupMgrFactory() {
    }

    public static GroupMgr createInstance() throws SecurityException {
        return new GroupMgrImpl(null);
    }

    public static GroupMgr createInstance(Session session) throws SecurityException {
        return new GroupMgrImpl(session);
    }
}
