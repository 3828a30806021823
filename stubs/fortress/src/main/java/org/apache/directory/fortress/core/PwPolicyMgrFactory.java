/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.impl.PwPolicyMgrImpl;
import org.apache.directory.fortress.core.model.Session;

/**
 * Creates PwPolicyMgr instances: without a session a privileged one; with a session one whose
 * operations first check that the session's user holds the administrative permission
 * (org.apache.directory.fortress.core.impl.PwPolicyMgrImpl, operation) and throw
 * AuthorizationException otherwise.
 */
public final class PwPolicyMgrFactory {
    private PwPolicyMgrFactory() {
    }

    public static PwPolicyMgr createInstance() throws SecurityException {
        return new PwPolicyMgrImpl(null);
    }

    public static PwPolicyMgr createInstance(Session session) throws SecurityException {
        return new PwPolicyMgrImpl(session);
    }
}
