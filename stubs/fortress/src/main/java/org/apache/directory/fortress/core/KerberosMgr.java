/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import java.util.List;

import org.apache.directory.fortress.core.model.Krb5Policy;
import org.apache.directory.fortress.core.model.Krb5Principal;

/**
 * The directory's Kerberos principals and the lockout policy that applies to them.
 */
public interface KerberosMgr {
    /** Principals whose name starts with the given name. */
    List<Krb5Principal> find(Krb5Principal principal) throws SecurityException;

    Krb5Policy read(Krb5Policy policy) throws SecurityException;
}
