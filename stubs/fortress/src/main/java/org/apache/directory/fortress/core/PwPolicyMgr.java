/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.model.PwPolicy;

/**
 * The directory's password policies (the one in use is "default").
 */
public interface PwPolicyMgr {
    PwPolicy read(String name) throws SecurityException;

    void update(PwPolicy policy) throws SecurityException;
}
