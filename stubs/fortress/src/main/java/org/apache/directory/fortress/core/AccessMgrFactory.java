/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.impl.AccessMgrImpl;

/**
 * Creates AccessMgr instances.
 */
public final class AccessMgrFactory {
    private AccessMgrFactory() {
    }

    public static AccessMgr createInstance() throws SecurityException {
        return new AccessMgrImpl();
    }
}
