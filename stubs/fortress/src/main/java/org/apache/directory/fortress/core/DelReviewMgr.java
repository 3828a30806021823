/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

import java.util.List;

import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;

/**
 * Review of delegated administration.
 */
public interface DelReviewMgr {
    AdminRole readRole(AdminRole role) throws SecurityException;

    /** Administrative roles whose name starts with the given text. */
    List<AdminRole> findRoles(String searchVal) throws SecurityException;

    List<UserAdminRole> assignedRoles(User user) throws SecurityException;

    List<User> assignedUsers(AdminRole role) throws SecurityException;

    List<Permission> rolePermissions(AdminRole role) throws SecurityException;

    /** Organization units of the type whose name starts with the given text. */
    List<OrgUnit> search(OrgUnit.Type type, String searchVal) throws SecurityException;
}
