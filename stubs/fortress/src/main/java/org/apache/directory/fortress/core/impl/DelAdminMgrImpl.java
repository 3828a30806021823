/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;

/**
 * Administrative roles, their users (on the users' entries) and permissions, and organization
 * units. Administrative operation names are the method names, with addOU/updateOU for the
 * organization-unit ones and grantPermissionUser/revokePermissionUser for the user overloads.
 */
public class DelAdminMgrImpl extends Manageable implements DelAdminMgr {
    public DelAdminMgrImpl(Session session) {
        super(session);
    }

    @Override
    public AdminRole addRole(AdminRole role) throws SecurityException {
        assertAdmin("addRole");
        return RbacState.get().addAdminRole(role);
    }

    @Override
    public AdminRole updateRole(AdminRole role) throws SecurityException {
        assertAdmin("updateRole");
        return RbacState.get().updateAdminRole(role);
    }

    @Override
    public void deleteRole(AdminRole role) throws SecurityException {
        assertAdmin("deleteRole");
        RbacState.get().deleteAdminRole(role.getName());
        DirectoryUsers.get().removeAdminRole(role.getName());
    }

    @Override
    public void assignUser(UserAdminRole uAdminRole) throws SecurityException {
        assignUser(uAdminRole, false);
    }

    @Override
    public void assignUser(UserAdminRole uAdminRole, boolean isSystem) throws SecurityException {
        assertAdmin("assignUser");
        String name = RbacState.get().readAdminRole(uAdminRole.getName()).getName();
        User user = AdminMgrImpl.existingUser(uAdminRole.getUserId(), isSystem);
        DirectoryUsers.get().assignAdminRole(user.getUserId(), isSystem, name, true);
    }

    @Override
    public void deassignUser(UserAdminRole uAdminRole) throws SecurityException {
        deassignUser(uAdminRole, false);
    }

    @Override
    public void deassignUser(UserAdminRole uAdminRole, boolean isSystem) throws SecurityException {
        assertAdmin("deassignUser");
        String name = RbacState.get().readAdminRole(uAdminRole.getName()).getName();
        DirectoryUsers.get().assignAdminRole(uAdminRole.getUserId(), isSystem, name, false);
    }

    @Override
    public OrgUnit add(OrgUnit entity) throws SecurityException {
        assertAdmin("addOU");
        return RbacState.get().addOu(entity);
    }

    @Override
    public void addInheritance(OrgUnit parent, OrgUnit child) throws SecurityException {
        assertAdmin("updateOU");
        RbacState.get().addOuInheritance(parent, child);
    }

    @Override
    public void grantPermission(Permission perm, AdminRole role) throws SecurityException {
        assertAdmin("grantPermission");
        RbacState.get().grantAdmin(perm, RbacState.Kind.ROLE, role.getName());
    }

    @Override
    public void grantPermission(Permission perm, User user) throws SecurityException {
        assertAdmin("grantPermissionUser");
        RbacState.get().grantAdmin(perm, RbacState.Kind.USER, AdminMgrImpl.existingUser(user.getUserId(), null).getUserId());
    }

    @Override
    public void revokePermission(Permission perm, AdminRole role) throws SecurityException {
        assertAdmin("revokePermission");
        RbacState.get().revokeAdmin(perm, RbacState.Kind.ROLE, role.getName());
    }

    @Override
    public void revokePermission(Permission perm, User user) throws SecurityException {
        assertAdmin("revokePermissionUser");
        RbacState.get().revokeAdmin(perm, RbacState.Kind.USER, user.getUserId());
    }
}
