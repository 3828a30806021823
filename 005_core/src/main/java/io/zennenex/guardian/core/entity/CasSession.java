/*
 * Wraps a Fortress Session by passing it to the inherited copy method in the constructor; the
 * package-private principal is not taken from it and stays null until setPrincipal runs.
 */
package io.zennenex.guardian.core.entity;

import org.apache.directory.fortress.core.model.Session;

/**
 * A {@code org.apache.directory.fortress.core.model.Session}
 * with a {@code java.security.Principal}.
 */
@Deprecated
public class CasSession extends Session {

    java.security.Principal principal;

    public CasSession(Session session) {
        copy(session);
    }

    public java.security.Principal getPrincipal() {
        return principal;
    }

    public void setPrincipal(java.security.Principal principal) {
        this.principal = principal;
    }
}
