/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;

/**
 * Delegated administration: administrative roles, their users and administrative permissions,
 * and organization units.
 */
public interface DelAdminMgr {
    AdminRole addRole(AdminRole role) throws SecurityException;

    AdminRole updateRole(AdminRole role) throws SecurityException;

    void deleteRole(AdminRole role) throws SecurityException;

    void assignUser(UserAdminRole uAdminRole) throws SecurityException;

    /** isSystem: the user is a system user. */
    void assignUser(UserAdminRole uAdminRole, boolean isSystem) throws SecurityException;

    void deassignUser(UserAdminRole uAdminRole) throws SecurityException;

    void deassignUser(UserAdminRole uAdminRole, boolean isSystem) throws SecurityException;

    OrgUnit add(OrgUnit entity) throws SecurityException;

    void addInheritance(OrgUnit parent, OrgUnit child) throws SecurityException;

    void grantPermission(Permission perm, AdminRole role) throws SecurityException;

    void grantPermission(Permission perm, User user) throws SecurityException;

    void revokePermission(Permission perm, AdminRole role) throws SecurityException;

    void revokePermission(Permission perm, User user) throws SecurityException;
}
