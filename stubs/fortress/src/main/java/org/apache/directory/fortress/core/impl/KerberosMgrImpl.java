/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.List;

import org.apache.directory.fortress.core.KerberosMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.Krb5Policy;
import org.apache.directory.fortress.core.model.Krb5Principal;
import org.apache.directory.fortress.core.model.PwPolicy;

/**
 * The directory's principals, with the failed binds its password policy recorded, and the
 * lockout settings of the password policy of the same name.
 */
public class KerberosMgrImpl implements KerberosMgr {
    public KerberosMgrImpl() {
    }

    @Override
    public List<Krb5Principal> find(Krb5Principal principal) throws SecurityException {
        return DirectoryUsers.get().principals(principal.getKrbPrincipalName());
    }

    @Override
    public Krb5Policy read(Krb5Policy policy) throws SecurityException {
        PwPolicy pwPolicy = PolicyStore.get().read(policy.getName());
        Krb5Policy read = new Krb5Policy(policy.getName());
        read.setKrbPwdMaxFailure(pwPolicy.getMaxFailure() == null ? 0 : pwPolicy.getMaxFailure());
        read.setKrbPwdLockoutDuration(pwPolicy.getLockoutDuration() == null ? 0 : pwPolicy.getLockoutDuration());
        return read;
    }
}
