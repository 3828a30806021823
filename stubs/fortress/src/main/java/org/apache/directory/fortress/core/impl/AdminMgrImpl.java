/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.GroupRole;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;

/**
 * Users in the directory; roles, permissions and quotas in the RBAC state. Administrative
 * operation names are the method names, with grantPermissionUser/grantPermissionGroup (and the
 * revoke ones) for the user and group overloads; changing one's own password needs none.
 */
public class AdminMgrImpl extends Manageable implements AdminMgr {
    public AdminMgrImpl(Session session) {
        super(session);
    }

    @Override
    public User addUser(User user) throws SecurityException {
        assertAdmin("addUser");
        return DirectoryUsers.get().add(user);
    }

    @Override
    public void deleteUser(User user) throws SecurityException {
        assertAdmin("deleteUser");
        DirectoryUsers.get().delete(user);
        RbacState.get().forgetUser(user.getUserId());
    }

    @Override
    public User updateUser(User user) throws SecurityException {
        assertAdmin("updateUser");
        return DirectoryUsers.get().update(user);
    }

    @Override
    public void lockUserAccount(User user) throws SecurityException {
        assertAdmin("lockUserAccount");
        DirectoryUsers.get().setLocked(user, true);
    }

    @Override
    public void unlockUserAccount(User user) throws SecurityException {
        assertAdmin("unlockUserAccount");
        DirectoryUsers.get().setLocked(user, false);
    }

    @Override
    public void changePassword(User user, char[] newPassword) throws SecurityException {
        if (contextSession() == null || !contextSession().getUserId().equalsIgnoreCase(user.getUserId())) {
            assertAdmin("changePassword");
        }
        DirectoryUsers.get().changePassword(user, newPassword);
    }

    @Override
    public void resetPassword(User user, char[] newPassword) throws SecurityException {
        assertAdmin("resetPassword");
        DirectoryUsers.get().resetPassword(user, newPassword);
    }

    @Override
    public Role addRole(Role role) throws SecurityException {
        assertAdmin("addRole");
        return RbacState.get().addRole(role);
    }

    @Override
    public Role updateRole(Role role) throws SecurityException {
        assertAdmin("updateRole");
        return RbacState.get().updateRole(role);
    }

    @Override
    public void deleteRole(Role role) throws SecurityException {
        assertAdmin("deleteRole");
        RbacState.get().deleteRole(role.getName());
    }

    @Override
    public void assignUser(UserRole uRole) throws SecurityException {
        assertAdmin("assignUser");
        User user = existingUser(uRole.getUserId(), null);
        RbacState.get().assignUser(user.getUserId(), userDn(user), uRole.getName());
    }

    @Override
    public void deassignUser(UserRole uRole) throws SecurityException {
        assertAdmin("deassignUser");
        RbacState.get().deassignUser(uRole.getUserId(), uRole.getName());
    }

    @Override
    public void assignGroup(GroupRole groupRole, boolean heritable) throws SecurityException {
        assertAdmin("assignGroup");
        RbacState.get().assignGroup(groupRole.getGroupName(), groupRole.getRoleName(), heritable);
    }

    @Override
    public void deassignGroup(GroupRole groupRole) throws SecurityException {
        assertAdmin("deassignGroup");
        RbacState.get().deassignGroup(groupRole.getGroupName(), groupRole.getRoleName());
    }

    @Override
    public void addInheritance(Role parentRole, Role childRole) throws SecurityException {
        assertAdmin("addInheritance");
        RbacState.get().addRoleInheritance(parentRole.getName(), childRole.getName());
    }

    @Override
    public void deleteInheritance(Role parentRole, Role childRole) throws SecurityException {
        assertAdmin("deleteInheritance");
        RbacState.get().deleteRoleInheritance(parentRole.getName(), childRole.getName());
    }

    @Override
    public PermObj addPermObj(PermObj permObj) throws SecurityException {
        assertAdmin("addPermObj");
        return RbacState.get().addPermObj(permObj);
    }

    @Override
    public void deletePermObj(PermObj permObj) throws SecurityException {
        assertAdmin("deletePermObj");
        RbacState.get().deletePermObj(permObj);
    }

    @Override
    public Permission addPermission(Permission perm) throws SecurityException {
        assertAdmin("addPermission");
        return RbacState.get().addPermission(perm);
    }

    @Override
    public void deletePermission(Permission perm) throws SecurityException {
        assertAdmin("deletePermission");
        RbacState.get().deletePermission(perm);
    }

    @Override
    public PermObj movePermObj(PermObj permObj, PermObj parentObj) throws SecurityException {
        assertAdmin("movePermObj");
        List<String> path = new ArrayList<>(parentObj.getObjName());
        path.add(permObj.getObjName().get(permObj.getObjName().size() - 1));
        return RbacState.get().repath(permObj, path, parentObj.getOu());
    }

    @Override
    public PermObj renamePermObj(PermObj oldObj, PermObj newObj) throws SecurityException {
        assertAdmin("renamePermObj");
        return RbacState.get().repath(oldObj, newObj.getObjName(), newObj.getOu());
    }

    @Override
    public void grantPermission(Permission perm, Role role) throws SecurityException {
        assertAdmin("grantPermission");
        RbacState.get().grant(perm, RbacState.Kind.ROLE, role.getName());
    }

    @Override
    public void grantPermission(Permission perm, User user) throws SecurityException {
        assertAdmin("grantPermissionUser");
        RbacState.get().grant(perm, RbacState.Kind.USER, existingUser(user.getUserId(), null).getUserId());
    }

    @Override
    public void grantPermission(Permission perm, Group group) throws SecurityException {
        assertAdmin("grantPermissionGroup");
        RbacState.get().grant(perm, RbacState.Kind.GROUP, group.getName());
    }

    @Override
    public void revokePermission(Permission perm, Role role) throws SecurityException {
        assertAdmin("revokePermission");
        RbacState.get().revoke(perm, RbacState.Kind.ROLE, role.getName());
    }

    @Override
    public void revokePermission(Permission perm, User user) throws SecurityException {
        assertAdmin("revokePermissionUser");
        RbacState.get().revoke(perm, RbacState.Kind.USER, user.getUserId());
    }

    @Override
    public void revokePermission(Permission perm, Group group) throws SecurityException {
        assertAdmin("revokePermissionGroup");
        RbacState.get().revoke(perm, RbacState.Kind.GROUP, group.getName());
    }

    @Override
    public Quota createQuota(Quota quota) throws SecurityException {
        assertAdmin("createQuota");
        return RbacState.get().createQuota(quota);
    }

    @Override
    public Quota updateQuota(Quota quota) throws SecurityException {
        assertAdmin("updateQuota");
        return RbacState.get().updateQuota(quota);
    }

    @Override
    public void deleteQuota(Quota quota) throws SecurityException {
        assertAdmin("deleteQuota");
        RbacState.get().deleteQuota(quota);
    }

    @Override
    public void clearQuota(Quota quota) throws SecurityException {
        assertAdmin("clearQuota");
        RbacState.get().clearQuota(quota);
    }

    /** The user (regular or system as asked, either when null); FinderException 1005 when absent. */
    static User existingUser(String userId, Boolean system) throws SecurityException {
        User user = DirectoryUsers.get().find(userId, system);
        if (user == null) {
            throw new FinderException(ErrorIds.USER_NOT_FOUND, "User " + userId + " not found");
        }
        return user;
    }

    static String userDn(User user) throws SecurityException {
        return DirectoryUsers.get().dn(user.getUserId(), user.isSystem()).getName();
    }
}
