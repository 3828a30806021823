/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.GroupRole;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;

/**
 * Administration of users, roles, permissions and quotas.
 */
public interface AdminMgr {
    User addUser(User user) throws SecurityException;

    void deleteUser(User user) throws SecurityException;

    User updateUser(User user) throws SecurityException;

    void lockUserAccount(User user) throws SecurityException;

    void unlockUserAccount(User user) throws SecurityException;

    /** The user carries the current password. */
    void changePassword(User user, char[] newPassword) throws SecurityException;

    void resetPassword(User user, char[] newPassword) throws SecurityException;

    Role addRole(Role role) throws SecurityException;

    Role updateRole(Role role) throws SecurityException;

    void deleteRole(Role role) throws SecurityException;

    void assignUser(UserRole uRole) throws SecurityException;

    void deassignUser(UserRole uRole) throws SecurityException;

    /** A heritable assignment passes the role on to the group's descendant groups. */
    void assignGroup(GroupRole groupRole, boolean heritable) throws SecurityException;

    void deassignGroup(GroupRole groupRole) throws SecurityException;

    /** The child role inherits the parent role's permissions. */
    void addInheritance(Role parentRole, Role childRole) throws SecurityException;

    void deleteInheritance(Role parentRole, Role childRole) throws SecurityException;

    /** Adding an object that exists already returns it. */
    PermObj addPermObj(PermObj permObj) throws SecurityException;

    void deletePermObj(PermObj permObj) throws SecurityException;

    Permission addPermission(Permission perm) throws SecurityException;

    void deletePermission(Permission perm) throws SecurityException;

    /** Moves the object, with the objects below its path, under the parent's path. */
    PermObj movePermObj(PermObj permObj, PermObj parentObj) throws SecurityException;

    /** Renames the object's path, with the objects below it. */
    PermObj renamePermObj(PermObj oldObj, PermObj newObj) throws SecurityException;

    void grantPermission(Permission perm, Role role) throws SecurityException;

    void grantPermission(Permission perm, User user) throws SecurityException;

    void grantPermission(Permission perm, Group group) throws SecurityException;

    void revokePermission(Permission perm, Role role) throws SecurityException;

    void revokePermission(Permission perm, User user) throws SecurityException;

    void revokePermission(Permission perm, Group group) throws SecurityException;

    Quota createQuota(Quota quota) throws SecurityException;

    Quota updateQuota(Quota quota) throws SecurityException;

    /** Deletes the quota and the quotas below its path. */
    void deleteQuota(Quota quota) throws SecurityException;

    /** Removes the quota's properties only. */
    void clearQuota(Quota quota) throws SecurityException;
}
