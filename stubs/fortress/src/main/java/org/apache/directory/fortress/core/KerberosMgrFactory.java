/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.impl.KerberosMgrImpl;

/**
 * Creates KerberosMgr instances.
 */
public final class KerberosMgrFactory {
    private KerberosMgrFactory() {
    }

    public static KerberosMgr createInstance() throws SecurityException {
        return new KerberosMgrImpl();
    }
}
