/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import org.apache.directory.fortress.core.PwPolicyMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.PwPolicy;
import org.apache.directory.fortress.core.model.Session;

/**
 * The directory's password policies; administrative operation names are the method names.
 */
public class PwPolicyMgrImpl extends Manageable implements PwPolicyMgr {
    public PwPolicyMgrImpl(Session session) {
        super(session);
    }

    @Override
    public PwPolicy read(String name) throws SecurityException {
        assertAdmin("read");
        return PolicyStore.get().read(name);
    }

    @Override
    public void update(PwPolicy policy) throws SecurityException {
        assertAdmin("update");
        PolicyStore.get().update(policy);
    }
}
