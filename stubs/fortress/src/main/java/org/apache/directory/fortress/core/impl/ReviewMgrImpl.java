/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.impl.params.PermFilterParams;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;

/**
 * Review of users (from the directory), roles, permissions and quotas (from the RBAC state).
 * Administrative operation names are the method names.
 */
public class ReviewMgrImpl extends Manageable implements ReviewMgr {
    public ReviewMgrImpl(Session session) {
        super(session);
    }

    @Override
    public User readUser(User user) throws SecurityException {
        return readUser(user, false);
    }

    @Override
    public User readUser(User user, boolean loadPassword) throws SecurityException {
        assertAdmin("readUser");
        return DirectoryUsers.get().read(user.getUserId(), user.isSystem(), loadPassword);
    }

    @Override
    public List<User> findUsers(User user, PrincFilterParams params) throws SecurityException {
        return findUsers(user, params, false);
    }

    @Override
    public List<User> findUsers(User user, PrincFilterParams params, boolean isSystem) throws SecurityException {
        assertAdmin("findUsers");
        return Paging.page(DirectoryUsers.get().search(user.getUserId(), isSystem), User::getUserId, params.isSorting(),
            params.getPageSize(), params.getPagingCookie(), params::setPagingCookie);
    }

    @Override
    public List<Role> findRoles(String searchVal, PrincFilterParams params) throws SecurityException {
        assertAdmin("findRoles");
        return Paging.page(RbacState.get().findRoles(searchVal), Role::getName, params.isSorting(),
            params.getPageSize(), params.getPagingCookie(), params::setPagingCookie);
    }

    @Override
    public List<UserRole> assignedRoles(User user) throws SecurityException {
        assertAdmin("assignedRoles");
        return RbacState.get().assignedRoles(AdminMgrImpl.existingUser(user.getUserId(), null).getUserId());
    }

    @Override
    public List<User> authorizedUsers(Role role) throws SecurityException {
        assertAdmin("authorizedUsers");
        List<User> users = new ArrayList<>();
        for (String dn : RbacState.get().authorizedUserDns(role.getName())) {
            User user = DirectoryUsers.get().readDn(dn);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public Role readRole(Role role) throws SecurityException {
        assertAdmin("readRole");
        return RbacState.get().readRole(role.getName());
    }

    @Override
    public Permission readPermission(Permission perm) throws SecurityException {
        assertAdmin("readPermission");
        return RbacState.get().readPermission(perm);
    }

    @Override
    public List<Permission> findPermissions(Permission perm) throws SecurityException {
        assertAdmin("findPermissions");
        return RbacState.get().findPermissions(perm.getOu(), perm.getObjName(), SearchScope.SUBTREE, null, null,
            perm.getOpName(), p -> true);
    }

    @Override
    public List<Permission> userPermissions(User user, PermFilterParams params) throws SecurityException {
        assertAdmin("userPermissions");
        String userId = AdminMgrImpl.existingUser(user.getUserId(), null).getUserId();
        RbacState state = RbacState.get();
        return permissions(params.getComponent(), params.getDataSource(), params.getAction(), params,
            p -> params.isInheritance() ? state.userHolds(userId, p) : p.getUsers().contains(userId));
    }

    @Override
    public List<Permission> rolePermissions(Role role, PermFilterParams params) throws SecurityException {
        assertAdmin("rolePermissions");
        String name = RbacState.get().readRole(role.getName()).getName();
        return permissions(params.getComponent(), params.getDataSource(), params.getAction(), params,
            p -> RbacState.get().roleHolds(name, p, params.isInheritance()));
    }

    @Override
    public List<Permission> groupPermissions(Group group, PermFilterParams params) throws SecurityException {
        assertAdmin("groupPermissions");
        String name = RbacState.get().readGroup(group.getName()).getName();
        return permissions(params.getComponent(), params.getDataSource(), params.getAction(), params,
            p -> RbacState.get().groupHolds(name, p, params.isInheritance()));
    }

    @Override
    public List<Permission> findAnyPermissions(Permission perm, PermFilterParams params) throws SecurityException {
        assertAdmin("findAnyPermissions");
        return permissions(perm.getOu() != null ? perm.getOu() : params.getComponent(),
            perm.getObjName() != null ? perm.getObjName() : params.getDataSource(),
            perm.getOpName() != null ? perm.getOpName() : params.getAction(), params, p -> true);
    }

    @Override
    public List<Permission> findPermsByObj(PermObj permObj, PermFilterParams params) throws SecurityException {
        assertAdmin("findPermsByObj");
        return permissions(permObj.getOu(), permObj.getObjName(), params.getAction(), params, p -> true);
    }

    @Override
    public List<Permission> findPermissionsByFilters(String user, String role, String group, PermFilterParams params)
        throws SecurityException {
        assertAdmin("findPermissionsByFilters");
        boolean any = empty(user) && empty(role) && empty(group);
        return permissions(params.getComponent(), params.getDataSource(), params.getAction(), params,
            p -> any || !empty(user) && p.getUsers().contains(user) || !empty(role) && p.getRoles().contains(role)
                || !empty(group) && p.getGroups().contains(group));
    }

    @Override
    public List<PermObj> findPermObjs(PermObj permObj, PermFilterParams params) throws SecurityException {
        assertAdmin("findPermObjs");
        List<PermObj> found = RbacState.get().findObjects(permObj.getOu(), permObj.getObjName(), params.getScope(),
            params.getPrefix(), params.getSubString());
        return Paging.page(found, o -> String.join("/", o.getObjName()), params.isSorting(), params.getPageSize(),
            params.getPagingCookie(), params::setPagingCookie);
    }

    @Override
    public Quota readQuota(Quota quota) throws SecurityException {
        assertAdmin("readQuota");
        return RbacState.get().readQuota(quota);
    }

    @Override
    public List<Quota> findQuota(QuotaFilterParams params) throws SecurityException {
        assertAdmin("findQuota");
        List<Quota> found = RbacState.get().findQuotas(params.getComponent(), params.getDataSource(), params.getScope(),
            params.getPrefix(), params.getSubString(), params.isAllowEmpty());
        return Paging.page(found, q -> String.join("/", q.getDataSource()), params.isSorting(), params.getPageSize(),
            params.getPagingCookie(), params::setPagingCookie);
    }

    private static List<Permission> permissions(String component, List<String> dataSource, String action,
                                                PermFilterParams params, Predicate<Permission> filter) {
        List<Permission> found = RbacState.get().findPermissions(component, dataSource, params.getScope(),
            params.getPrefix(), params.getSubString(), action, filter);
        return Paging.page(found, p -> String.join("/", p.getObjName()) + "/" + p.getOpName(), params.isSorting(),
            params.getPageSize(), params.getPagingCookie(), params::setPagingCookie);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
