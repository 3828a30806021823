/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.fortress.core.DelReviewMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;

/**
 * Review of administrative roles and organization units; administrative operation names are the
 * method names.
 */
public class DelReviewMgrImpl extends Manageable implements DelReviewMgr {
    public DelReviewMgrImpl(Session session) {
        super(session);
    }

    @Override
    public AdminRole readRole(AdminRole role) throws SecurityException {
        assertAdmin("readRole");
        return withOccupants(RbacState.get().readAdminRole(role.getName()));
    }

    @Override
    public List<AdminRole> findRoles(String searchVal) throws SecurityException {
        assertAdmin("findRoles");
        List<AdminRole> roles = RbacState.get().findAdminRoles(searchVal);
        for (AdminRole role : roles) {
            withOccupants(role);
        }
        return roles;
    }

    @Override
    public List<UserAdminRole> assignedRoles(User user) throws SecurityException {
        assertAdmin("assignedRoles");
        return AccessMgrImpl.adminRoles(user.getUserId(), null);
    }

    @Override
    public List<User> assignedUsers(AdminRole role) throws SecurityException {
        assertAdmin("assignedUsers");
        List<User> users = new ArrayList<>();
        String name = RbacState.get().readAdminRole(role.getName()).getName();
        for (String dn : DirectoryUsers.get().adminRoleUserDns(name)) {
            User user = DirectoryUsers.get().readDn(dn);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    private static AdminRole withOccupants(AdminRole role) throws SecurityException {
        role.getOccupants().addAll(DirectoryUsers.get().adminRoleUserDns(role.getName()));
        return role;
    }

    @Override
    public List<Permission> rolePermissions(AdminRole role) throws SecurityException {
        assertAdmin("rolePermissions");
        return RbacState.get().adminRolePermissions(role.getName());
    }

    @Override
    public List<OrgUnit> search(OrgUnit.Type type, String searchVal) throws SecurityException {
        assertAdmin("search");
        return RbacState.get().searchOus(type, searchVal);
    }
}
