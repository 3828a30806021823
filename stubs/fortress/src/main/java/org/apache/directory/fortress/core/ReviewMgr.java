/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import java.util.List;

import org.apache.directory.fortress.core.impl.params.PermFilterParams;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;

/**
 * Review of users, roles, permissions and quotas. Searches taking filter params are paged and
 * sorted by them.
 */
public interface ReviewMgr {
    /** A regular user, or a system user when the user is flagged so. */
    User readUser(User user) throws SecurityException;

    User readUser(User user, boolean loadPassword) throws SecurityException;

    /** Regular users whose id starts with the user's id. */
    List<User> findUsers(User user, PrincFilterParams params) throws SecurityException;

    /** isSystem: system users are included. */
    List<User> findUsers(User user, PrincFilterParams params, boolean isSystem) throws SecurityException;

    List<Role> findRoles(String searchVal, PrincFilterParams params) throws SecurityException;

    List<UserRole> assignedRoles(User user) throws SecurityException;

    /** Users assigned the role or one of its child roles. */
    List<User> authorizedUsers(Role role) throws SecurityException;

    Role readRole(Role role) throws SecurityException;

    Permission readPermission(Permission perm) throws SecurityException;

    /** Permissions on the permission's path and below, of its operation if one is given. */
    List<Permission> findPermissions(Permission perm) throws SecurityException;

    /** Without inheritance the user's own grants; with it everything the user holds. */
    List<Permission> userPermissions(User user, PermFilterParams params) throws SecurityException;

    /** With inheritance, also those of the role's parent roles. */
    List<Permission> rolePermissions(Role role, PermFilterParams params) throws SecurityException;

    /** With inheritance, also those held through ancestor groups and roles. */
    List<Permission> groupPermissions(Group group, PermFilterParams params) throws SecurityException;

    List<Permission> findAnyPermissions(Permission perm, PermFilterParams params) throws SecurityException;

    List<Permission> findPermsByObj(PermObj permObj, PermFilterParams params) throws SecurityException;

    /** Permissions granted to the given user, role or group (all permissions when none is given). */
    List<Permission> findPermissionsByFilters(String user, String role, String group, PermFilterParams params)
        throws SecurityException;

    List<PermObj> findPermObjs(PermObj permObj, PermFilterParams params) throws SecurityException;

    Quota readQuota(Quota quota) throws SecurityException;

    List<Quota> findQuota(QuotaFilterParams params) throws SecurityException;
}
