/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.fortress.core.AccessMgr;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.apache.directory.fortress.core.model.Warning;

/**
 * Sessions from a password checked against the directory (its password policy gives the
 * warnings and refuses locked or expired accounts) or trusted sessions (authenticated elsewhere;
 * neither password nor lock is checked), and access checks against the current RBAC state.
 */
public class AccessMgrImpl implements AccessMgr {
    public AccessMgrImpl() {
    }

    @Override
    public Session createSession(User user, boolean isTrusted) throws SecurityException {
        return session(user, isTrusted, user.isSystem(), false);
    }

    @Override
    public Session createSession(User user, boolean isTrusted, boolean isSystem) throws SecurityException {
        return session(user, isTrusted, isSystem, true);
    }

    @Override
    public boolean checkAccess(Session session, Permission perm) throws SecurityException {
        if (session == null || session.getUserId() == null) {
            throw new SecurityException(ErrorIds.USER_SESS_NULL, "No session");
        }
        // A missing operation or object name gives false in this stub, unlike Fortress, which
        // throws a validation exception for either.
        if (perm.getOpName() == null || perm.getObjName() == null) {
            return false;
        }
        // Both branches go by the user's current assignments, with administrative roles read from
        // the directory entry and other grants through the RBAC state, not by the roles stored in
        // the session. Fortress instead checks against the session's activated roles, so here a
        // role assigned or removed after the session was created counts at once.
        RbacState state = RbacState.get();
        if (perm.isAdmin()) {
            return state.checkAdmin(session.getUserId(), DirectoryUsers.get().adminRoles(session.getUserId(), null),
                perm.getObjName(), perm.getOpName());
        }
        for (Permission stored : state.findPermissions(perm.getOu(), perm.getObjName(), SearchScope.OBJECT, null, null,
            perm.getOpName(), p -> true)) {
            if (state.userHolds(session.getUserId(), stored)) {
                return true;
            }
        }
        return false;
    }

    private static Session session(User user, boolean trusted, boolean system, boolean noEntryAllowed)
        throws SecurityException {
        User found = DirectoryUsers.get().find(user.getUserId(), system);
        Session session = new Session();
        session.setSessionId(UUID.randomUUID().toString());
        session.setUserId(user.getUserId());
        session.setLastAccess(System.currentTimeMillis());
        if (found == null) {
            if (!trusted || !noEntryAllowed) {
                throw new FinderException(ErrorIds.USER_NOT_FOUND, "User " + user.getUserId() + " not found");
            }
            session.setUser(new User(user.getUserId(), system));
            return session;
        }
        List<Warning> warnings = new ArrayList<>();
        if (!trusted) {
            warnings = DirectoryUsers.get().checkPassword(found, user.getPassword());
            session.setAuthenticated(true);
        }
        for (Warning warning : warnings) {
            if (warning.getId() == Warning.PASSWORD_EXPIRATION) {
                session.setExpirationSeconds(Integer.parseInt(warning.getMsg()));
                session.setMsg("The password expires in " + warning.getMsg() + " seconds");
            } else if (warning.getId() == Warning.PASSWORD_GRACE) {
                session.setGraceLogins(Integer.parseInt(warning.getMsg()));
                session.setMsg("The password has expired; " + warning.getMsg() + " grace logins left");
            }
        }
        session.setWarnings(warnings);
        session.setUserId(found.getUserId());
        session.setInternalUserId(found.getInternalId());
        session.setUser(found);
        session.setRoles(RbacState.get().assignedRoles(found.getUserId()));
        session.setAdminRoles(adminRoles(found.getUserId(), system));
        return session;
    }

    /** The administrative roles on the user's entry (either kind when system is null). */
    static List<UserAdminRole> adminRoles(String userId, Boolean system) throws SecurityException {
        List<UserAdminRole> roles = new ArrayList<>();
        for (String name : DirectoryUsers.get().adminRoles(userId, system)) {
            roles.add(new UserAdminRole(userId, name));
        }
        return roles;
    }
}
