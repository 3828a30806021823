/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.impl.DelReviewMgrImpl;
import org.apache.directory.fortress.core.model.Session;

/**
 * Creates DelReviewMgr instances: without a session a privileged one; with a session one whose
 * operations first check that the session's user holds the administrative permission
 * (org.apache.directory.fortress.core.impl.DelReviewMgrImpl, operation) and throw
 * AuthorizationException otherwise.
 */
public final class DelReviewMgrFactory {
    private DelReviewMgrFactory() {
    }

    public static DelReviewMgr createInstance() throws SecurityException {
        return new DelReviewMgrImpl(null);
    }

    public static DelReviewMgr createInstance(Session session) throws SecurityException {
        return new DelReviewMgrImpl(session);
    }
}
