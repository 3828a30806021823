/*
 * Wraps Apache Fortress access, review and admin managers to check a user's permissions, read the
 * permissions of users, roles and groups, create and delete permissions and permission objects,
 * grant and revoke them, and list or search them. Values are converted between Fortress models and
 * the service's Vo types through FortressUtil. Most methods build a fresh manager from the
 * caller's Session, so Fortress checks each operation against that session; a few steps use
 * privileged managers built without a session. Fortress AuthorizationException becomes a
 * GuardianException with id 403, and other SecurityExceptions keep their Fortress error id.
 * Grants, revokes and deletions of non-administrative permissions that succeed are then reported
 * to a shared PermChangeKeeper.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalsVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.core.changekeeper.PermChangeKeeper;
import io.zennenex.guardian.core.util.FortressUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.fortress.core.AccessMgr;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.DelReviewMgr;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.impl.params.PermFilterParams;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use fortress to create, read, update, delete permissions,
 * query users, roles, groups assigned by this permission,
 * grant permission to user, group or role,
 * revoke this permission from user, group or role,
 * and other apis related to permission.
 */
@Deprecated
public class PermManager {
    private static final Logger LOG = LoggerFactory.getLogger(PermManager.class);

    /**
     * Obtained once in the constructor and shared by every call. It receives put(entity, perm,
     * true) after a grant, put(entity, perm, false) after a revoke, and delete(perm) after a
     * deletion. Each call comes only after the Fortress change returned without an exception, so a
     * failed LDAP change leaves the keeper untouched.
     */
    private final PermChangeKeeper permChangeKeeper;

    /**
     * The private constructor leaves the static instance below as the only one. It runs during
     * class initialization, so PermChangeKeeper.getInstance must already be usable at that point.
     */
    private PermManager() {
        permChangeKeeper = PermChangeKeeper.getInstance();
    }

    /**
     * Created eagerly when the class loads and shared by all callers. Its only field is final and
     * set in the constructor.
     */
    private static final PermManager instance = new PermManager();
    public static PermManager getInstance() {
        return instance;
    }

    /**
     * Single-permission check with interService set to true. It goes through the list form, so an
     * unknown user gives false instead of an exception.
     */
    public boolean checkAccess(final String username, final PermissionVo permissionVo) throws GuardianException {
        return checkAccess(username, permissionVo, true);
    }

    /**
     * Wraps the one permission in a list so that the session creation and error handling of the
     * list overload apply here as well.
     */
    public boolean checkAccess(final String username, final PermissionVo permissionVo, boolean interService)
        throws GuardianException {
        List<PermissionVo> permissionVos = new ArrayList<>();
        permissionVos.add(permissionVo);
        return checkAccess(username, permissionVos, interService);
    }

    /**
     * All-of check over a list, with interService set to true.
     */
    public boolean checkAccess(final String username, final List<PermissionVo> permissionVos)
        throws GuardianException {
        return checkAccess(username, permissionVos, true);
    }

    /**
     * Returns true only when every permission passes. It creates one Fortress session for the
     * user, reuses it for each check and stops at the first failure. For example, with [read,
     * write], if read passes and write fails, the result is false. A null or empty list returns
     * true before any session is created.
     */
    public boolean checkAccess(final String username, final List<PermissionVo> permissionVos, boolean interService)
        throws GuardianException {
        // If no permissions to be checked, return directly
        if (permissionVos == null || permissionVos.size() == 0) {
            return true;
        }

        // A new AccessMgr for each call, not bound to the caller's session. The true passed to
        // createSession asks Fortress to build the user's session without checking a password.
        AccessMgr accessMgr = FortressUtil.createAccessMgr();
        try {
            Session session = accessMgr.createSession(new User(username), true);
            for (PermissionVo permVo : permissionVos) {
                if (!_checkAccess(accessMgr, session, username, permVo, interService)) {
                    return false;
                }
            }
            return true;
        } catch (FinderException fe) {
            LOG.debug("User {} not found in guardian", username, fe);
            return false;
        } catch (SecurityException se) {
            String errorMsg = "Cannot get session for user " + username;
            LOG.warn(errorMsg, se);
            LOG.warn("Caused by:", se.getCause());
            // Any other failure while building the session is raised, carrying the Fortress error
            // id, so callers can tell a backend error from a refusal.
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Any-of check over a list, with interService set to true.
     */
    public boolean checkAnyAccess(final String username, final List<PermissionVo> permissionVos) throws GuardianException {
        return checkAnyAccess(username, permissionVos, true);
    }

    /**
     * Returns true at the first permission that passes and false if none passes. A null or empty
     * list still returns true, as in the all-of check, not false. The session and exception
     * handling match checkAccess.
     */
    public boolean checkAnyAccess(final String username, final List<PermissionVo> permissionVos, boolean interService)
        throws GuardianException {
        // If no permissions to be checked, return directly
        if (permissionVos == null || permissionVos.size() == 0) {
            return true;
        }

        AccessMgr accessMgr = FortressUtil.createAccessMgr();
        try {
            Session session = accessMgr.createSession(new User(username), true);

            for (PermissionVo permVo : permissionVos) {
                if (_checkAccess(accessMgr, session, username, permVo, interService)) {
                    return true;
                }
            }
            return false;
        } catch (FinderException fe) {
            LOG.debug("User {} not found in guardian", username, fe);
            return false;
        } catch (SecurityException se) {
            String errorMsg = "Cannot get session for user " + username;
            LOG.warn(errorMsg, se);
            LOG.warn("Caused by:", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Converts the Vo to a Fortress Permission and delegates to the overload below, which does the
     * actual check.
     */
    public boolean _checkAccess(AccessMgr accessMgr, Session session, String username,
                                PermissionVo permVo, boolean interService) {
        return _checkAccess(accessMgr, session, username, FortressUtil.fromPermissionVo(permVo));
    }

    /**
     * Never throws. Every Fortress SecurityException becomes false: a FinderException for a
     * missing user, role, group, permission or object, or any other error, which is logged with
     * its cause at warn. A refusal and a backend failure therefore look the same to callers, and
     * in the list checks an error on one item counts only as that item failing.
     */
    public boolean _checkAccess(AccessMgr accessMgr, Session session, String username,
                                Permission perm) {
        try {
            boolean result = accessMgr.checkAccess(session, perm);
            LOG.debug("check permission {} for user {}, result = {}",
                perm, username, result);
            return result;
        } catch (SecurityException se) {
            if (se instanceof FinderException) {
                // user, role, group, perm, perm_obj not found
                // or user hasn't been assigned this role
                LOG.warn("User/Permissions not found in guardian");
                LOG.debug("Caused by", se);
            } else {
                LOG.warn("checkAccess error for user {}: ", username, se);
                LOG.warn("Caused by:", se.getCause());
            }
            return false;
        }
    }

    /**
     * get permissions assigned to this user by ReviewMgr according to filter.
     * @param filter indicate how to search permissions.
     *               Those permissions matching the filter will be returned.
     */
    public List<PermissionVo> userPermissions(Session session, String username, PermFilterParams filter)
        throws GuardianException {
        // The ReviewMgr is bound to the caller's session, so Fortress decides whether the caller
        // may read this user's permissions.
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            // Here an unknown user raises a FinderException, which is rethrown with its own id and
            // message. This differs from checkAccess, where an unknown user gives false. The
            // Finder and Authorization catches come before the SecurityException catch because
            // both are its subclasses.
            List<Permission> perms = reviewMgr.userPermissions(new User(username), filter);
            List<PermissionVo> permVos = new ArrayList<>();
            for (Permission perm : perms) {
                permVos.add(FortressUtil.toPermissionVo(perm));
            }
            return permVos;
        } catch (FinderException fe) {
            throw new GuardianException(fe.getErrorId(), fe, fe.getMessage());
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            // 403 is used as the GuardianException id for refused reads throughout this class.
            throw new GuardianException(403, ae, "read permissions of user " + username);
        } catch (SecurityException se) {
            String errorMsg = "Cannot find permission for user " + username;
            LOG.error(errorMsg, se);
            LOG.error("Caused by:", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * The child nodes one level below the filter's dataSource under which the user holds a
     * permission matching the filter (component, action, substring, inheritance), each once, in the
     * order of the user's permissions.
     */
    public List<String> userAuthorizedDataNodes(Session session, String username, PermFilterParams filter)
        throws GuardianException {
        // depth is the number of path segments in the filter's dataSource, or 0 when it is null.
        // The segment at that index in each matching permission is the child name. Example: a
        // filter of [db1] gives depth 1, and permissions [db1,t1,c1], [db1,t2] and [db1] yield t1
        // and t2, while [db1] is skipped because its size is not greater than depth. The
        // LinkedHashSet drops repeats and keeps first-seen order. Prefixes are not compared here;
        // only what userPermissions returns for the filter limits the entries.
        int depth = filter.getDataSource() == null ? 0 : filter.getDataSource().size();
        Set<String> nodes = new LinkedHashSet<>();
        for (PermissionVo permVo : userPermissions(session, username, filter)) {
            if (permVo.getDataSource() != null && permVo.getDataSource().size() > depth) {
                nodes.add(permVo.getDataSource().get(depth));
            }
        }
        return new ArrayList<>(nodes);
    }

    /**
     * get the PermissionVos of an instance of RoleVo also including the permissions inherited from its ancestral roles.
     * This is different from rolePermissions below in which only read role's direct permissions.
     * @param session
     * @param roleVo, the target role
     */
    public List<PermissionVo> inheritedPermission(Session session, RoleVo roleVo) throws GuardianException{
        // Inheritance is on and the scope is SUBTREE, so Fortress also returns permissions reached
        // through the role's ancestors. roleVo must be non-null and carry its name.
        PermFilterParams filter = new PermFilterParams.Builder()
                                  .inheritance(true)
                                  .scope(SearchScope.SUBTREE)
                                  .build();
        return rolePermissions(session, roleVo.getRoleName(), filter);
    }

    /**
     * get permissions assigned to this role by ReviewMgr according to filter
     * @param filter indicate which permissions will be returned
     */
    public List<PermissionVo> rolePermissions(Session session, String roleName, PermFilterParams filter)
        throws GuardianException {
        // There is no separate FinderException catch. An unknown role therefore goes through the
        // SecurityException branch, is logged at error and is raised with its Fortress id.
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            List<Permission> permissions = reviewMgr.rolePermissions(new Role(roleName), filter);

            List<PermissionVo> permVos = new ArrayList<>();
            for (Permission perm : permissions) {
                permVos.add(FortressUtil.toPermissionVo(perm));
            }
            return permVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae,
                "read permissions of role " + roleName);
        } catch (SecurityException se) {
            String errorMsg = "Cannot find permission for role " + roleName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by:", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * get the PermissionVos of an instance of GroupVo also including the permissions inherited from its role entities.
     * This is different from groupPermissions below in which only read group's direct permissions.
     * @param session
     * @param groupVo, the target group
     */
    public List<PermissionVo> inheritedPermission(Session session, GroupVo groupVo) throws GuardianException{
        // Same filter as the role variant, but applied to a group by name. The result is whatever
        // groupPermissions returns for it.
        PermFilterParams filter = new PermFilterParams.Builder()
                .inheritance(true)
                .scope(SearchScope.SUBTREE)
                .build();
        return groupPermissions(session, groupVo.getGroupName(), filter);
    }

    /**
     * get permissions assigned to this group by ReviewMgr according to filter
     * @param filter indicate which permissions will be returned
     */
    public List<PermissionVo> groupPermissions(Session session, String groupName, PermFilterParams filter)
        throws GuardianException {
        // Mirrors rolePermissions for a group, with the same catch order and error mapping.
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            List<Permission> permissions = reviewMgr.groupPermissions(new Group(groupName), filter);

            List<PermissionVo> permVos = new ArrayList<>();
            for (Permission perm : permissions) {
                permVos.add(FortressUtil.toPermissionVo(perm));
            }
            return permVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae,
                "read permissions for group " + groupName);
        } catch (SecurityException se) {
            String errorMsg = "Cannot find permission for group " + groupName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by:", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Add a new Permission together with its permission object.
     * Administrative permissions cannot be added here.
     * @param session
     * @param permVo
     * @throws GuardianException
     */
    public PermissionVo addPermission(Session session, PermissionVo permVo)
        throws GuardianException {
        // dataSource and action is required when adding a permission
        if (permVo.getDataSource() == null || permVo.getDataSource().size() == 0 ||
            StringUtils.isEmpty(permVo.getAction())) {
            // The dataSource (the object path) and the action must both be present. The same id,
            // 53030, is used by searchAuthorizedPrincipals for the same check.
            LOG.warn("Permission dataSource or action cannot be empty");
            throw new GuardianException(53030);
        }

        // Administrative permissions are rejected before any LDAP work. Fortress handles them
        // through DelAdminMgr in grant and revoke.
        if (permVo.getAdministrative()) {
            throw new GuardianException(53016);
        }

        // The component serves as the Fortress permission OU. checkOU next creates it, linked
        // under "All", if it is missing, so the OU exists before addPermObj refers to it.
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        // deal with organization unit
        checkOU(session, permVo.getComponent());

        Permission perm = FortressUtil.fromPermissionVo(permVo);
        try {
            // 1. new PermObj
            try {
                // Step 1 adds the object. An error id of 3011 from this call is swallowed so that
                // step 2 still runs. Any other error, including an AuthorizationException, is
                // rethrown unchanged and reaches the outer catches below.
                adminMgr.addPermObj(new PermObj(perm.getObjName(), permVo.getComponent()));
            } catch (SecurityException objSe) {
                // the permission object already exists, continue with the permission
                if (objSe.getErrorId() != 3011) {
                    throw objSe;
                }
            }
            // 2. new Permission
            adminMgr.addPermission(perm);
            // Returns the caller's permVo as given, not a copy read back from LDAP. Adding a
            // permission is not reported to the change keeper.
            return permVo;
        } catch(AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "add permission " + permVo);
        } catch (SecurityException se) {
            // 3011 from adding the permission ends the call as a success with the given permVo.
            if (se.getErrorId() == 3011) {
                // perm and permObj already exist, return directly
                return permVo;
            }

            // Failures other than 3011 and refusals are logged only at debug before they are
            // wrapped with the Fortress id.
            String errorMsg = "Failed to create permission " + permVo;
            LOG.debug(errorMsg, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * delete a permission,
     * this permission must not be administrative,
     * without an action the whole permission object is deleted.
     * @param session
     * @param permVo
     * @throws GuardianException
     */
    public void delPermission(Session session, PermissionVo permVo)
        throws GuardianException {

        // Deletion of administrative permissions is prohibited.
        if (permVo.getAdministrative()) {
            // Checked before the emptiness rule, so an administrative permVo fails with 53017 even
            // when every field is empty.
            throw new GuardianException(53017);
        }

        // permVo with at least one of the 3 values can be deleted
        // thus all values are empty is not allowed
        if (StringUtils.isEmpty(permVo.getComponent()) && StringUtils.isEmpty(permVo.getAction()) &&
            (permVo.getDataSource() == null || permVo.getDataSource().size() == 0)) {
            // Rejects a permVo whose component, action and dataSource are all empty, so that no
            // delete is attempted with nothing to identify a permission or object.
            throw new GuardianException(53027);
        }

        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);

        Permission perm = FortressUtil.fromPermissionVo(permVo);
        try {
            // With an action, only that single operation is deleted. Without one, the permission
            // object named by dataSource and component is deleted, and the change keeper receives
            // a PermissionVo with a null action that stands for the whole object.
            if (!StringUtils.isEmpty(permVo.getAction())) {
                adminMgr.deletePermission(perm);
                LOG.info("Delete permission: {} and update permission change list", permVo);
                permChangeKeeper.delete(permVo);
            } else {
                adminMgr.deletePermObj(new PermObj(permVo.getDataSource(), permVo.getComponent()));
                LOG.info("Delete permission object: {} and update permission change list", permVo.getDataSource());
                PermissionVo permObj = new PermissionVo(permVo.getComponent(), permVo.getDataSource(), null);
                permChangeKeeper.delete(permObj);
            }
        } catch(AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae,
                    "delete permission " + permVo);
        } catch (SecurityException se) {
            // delete a non-existing permission won't result in exception
            if (se.getCause() != null && se.getCause() instanceof LdapNoSuchObjectException) {
                // The delete ends quietly only when the cause is LdapNoSuchObjectException. The
                // exception fires before the keeper call, so the change keeper is not updated in
                // that case.
                LOG.info("Deleting a non-existing permission {}", permVo);
            } else {
                String errorMsg = "Failed to delete permission " + permVo;
                LOG.debug(errorMsg, se);
                LOG.debug("Caused by: ", se.getCause());
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            }
        }
    }

    /**
     * grant permission to user, group or role
     *
     * @param session          LDAP session
     * @param entityPermissionVo  the permission and the user, role or group to grant it to
     * @throws GuardianException
     */
    public void grant(Session session, EntityPermissionVo entityPermissionVo) throws GuardianException {
        // The permission, the principal's name and its type all come from the one
        // EntityPermissionVo. The type decides which manager and which Fortress entity class are
        // used below.
        PermissionVo permVo = entityPermissionVo.getPermissionVo();
        String principal = entityPermissionVo.getName();
        PrincipalType princType = entityPermissionVo.getPrincipalType();
        // add permission if not exist
        if (!permVo.getAdministrative()) {
            // This existence check uses a privileged ReviewMgr, not the caller's session. Any
            // SecurityException from the read, not only "not found", leads to addPermission, which
            // runs under the caller's session and may itself throw. Administrative permissions
            // skip this step and must already exist.
            ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
            try {
                reviewMgr.readPermission(FortressUtil.fromPermissionVo(permVo));
            } catch (SecurityException e) {
                addPermission(session, permVo);
            }
        }

        // grant
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        // Both managers are built up front. DelAdminMgr serves administrative permissions and
        // AdminMgr serves the rest.
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        try {
            Permission perm = FortressUtil.fromPermissionVo(permVo);
            // A switch on an enum throws NullPointerException when princType is null, so a missing
            // type does not reach the default branch.
            switch (princType) {
                case USER:
                    if (permVo.getAdministrative()) {
                        // An administrative grant to a user goes through DelAdminMgr and is not
                        // reported to the change keeper.
                        delAdminMgr.grantPermission(perm, new User(principal));
                    } else {
                        adminMgr.grantPermission(perm, new User(principal));
                        LOG.info("grant permission: {} to user: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new UserVo(principal), permVo, true);
                    }
                    break;
                case ROLE:
                    if (permVo.getAdministrative()) {
                        // An administrative permission is granted to the AdminRole that has the
                        // principal's name, not to the ordinary Role.
                        delAdminMgr.grantPermission(perm, new AdminRole(principal));
                    } else {
                        adminMgr.grantPermission(perm, new Role(principal));
                        LOG.info("grant permission: {} to role: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new RoleVo(principal), permVo, true);
                    }
                    break;
                case GROUP:
                    // Administrative permissions cannot be granted to a group.
                    if (permVo.getAdministrative()) {
                        // Thrown before any LDAP change is made, so a group never holds an
                        // administrative permission through this method.
                        throw new GuardianException(53018);
                    } else {
                        adminMgr.grantPermission(perm, new Group(principal));
                        LOG.info("grant permission: {} to group: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new GroupVo(principal), permVo, true);
                    }
                    break;
                default:
                    // Any other principal type fails with 51019 and the type's text.
                    throw new GuardianException(51019,
                            String.valueOf(princType));
            }
        } catch(AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("grant permission: %s to %s: %s", permVo, princType, principal);
            throw new GuardianException(403, ae, errorMsg);
        } catch (SecurityException se) {
            // Error ids 3017, 3015 and 3030 end the grant as a success without notifying the
            // change keeper. Repeating a grant therefore does nothing and raises no error.
            if (se.getErrorId() == 3017 ||
                se.getErrorId() == 3015 ||
                se.getErrorId() == 3030) {
                // the principal has this permVo, return directly
                LOG.info("{}: {} already has the permission: {}",
                        princType, principal, permVo.toString());
                return;
            }

            // All other failures are logged at debug and raised with the Fortress id.
            String errorMsg =
                String.format("Failed to grant permission: %s to %s: %s",
                    permVo, princType, principal);
            LOG.debug(errorMsg, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * revoke permission from user, group or role
     */
    public void revoke(Session session, EntityPermissionVo entityPermissionVo) throws GuardianException {
        // Unlike grant, revoke does not check or create the permission first. It dispatches on the
        // same principal type.
        PermissionVo permVo = entityPermissionVo.getPermissionVo();
        String principal = entityPermissionVo.getName();
        PrincipalType princType = entityPermissionVo.getPrincipalType();

        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        try {
            Permission perm = FortressUtil.fromPermissionVo(permVo);

            switch (princType) {
                case USER:
                    if (permVo.getAdministrative()) {
                        // An administrative revoke from a user goes through DelAdminMgr and is not
                        // reported to the change keeper.
                        delAdminMgr.revokePermission(perm, new User(principal));
                    } else {
                        adminMgr.revokePermission(perm, new User(principal));
                        LOG.info("revoke permission: {} from user: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new UserVo(principal), permVo, false);
                    }
                    break;
                case ROLE:
                    if (permVo.getAdministrative()) {
                        // An administrative permission is revoked from the AdminRole with the
                        // principal's name, mirroring grant.
                        delAdminMgr.revokePermission(perm, new AdminRole(principal));
                    } else {
                        adminMgr.revokePermission(perm, new Role(entityPermissionVo.getName()));
                        LOG.info("revoke permission: {} from role: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new RoleVo(principal), permVo, false);
                    }
                    break;
                case GROUP:
                    if (permVo.getAdministrative()) {
                        // Rejected with the same id as in grant, before any LDAP change.
                        throw new GuardianException(53018);
                    } else {
                        adminMgr.revokePermission(perm, new Group(entityPermissionVo.getName()));
                        LOG.info("revoke permission: {} from group: {} and update permission change list", permVo, principal);
                        permChangeKeeper.put(new GroupVo(principal), permVo, false);
                    }
                    break;
                default:
                    throw new GuardianException(51019,
                            String.valueOf(princType));
            }
        } catch(AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("revoke permission %s from %s: %s", permVo, princType, principal);
            throw new GuardianException(403, ae, errorMsg);
        } catch (SecurityException se) {
            // Error ids 3018, 3031 and 3016 are treated as "the principal does not hold it" and
            // end quietly. The change keeper is not told, because the exception fired before the
            // keeper call.
            if (se.getErrorId() == 3018 ||
                    se.getErrorId() == 3031 ||
                    se.getErrorId() == 3016) {
                LOG.info("{}: {} doesn't have the permission {}",
                        princType, principal, permVo.toString());
                return;
            } else if (se.getCause() != null && se.getCause() instanceof LdapNoSuchObjectException) {
                // A missing LDAP entry as the cause also ends the revoke quietly, so revoking from
                // a deleted permission is not an error.
                LOG.info("permission {} doesn't exist", permVo);
                return;
            }

            String errorMsg = String.format("Failed to revoke permission %s from %s: %s",
                            permVo, princType, principal);
            LOG.debug(errorMsg, permVo, princType, principal, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * list all permissions,
     * filter can be empty (without dataSource and component)
     */
    public List<PermissionVo> listPermissions(Session session, PermFilterParams filter) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        // The probe Permission takes the filter's dataSource as the object name and the component
        // as the OU. Both may be empty, and Fortress then searches without narrowing on them.
        Permission perm = new Permission(filter.getDataSource());
        perm.setOu(filter.getComponent());

        try {
            List<Permission> perms = reviewMgr.findAnyPermissions(perm, filter);

            List<PermissionVo> permVos = new ArrayList<>();
            // A null result from Fortress becomes an empty list, not null.
            if (perms != null) {
                for (Permission p : perms) {
                    permVos.add(FortressUtil.toPermissionVo(p));
                }
            }
            return permVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "list permissions");
        } catch (SecurityException se) {
            LOG.error("Search permission failed");
            LOG.debug("Caused by ", se);
            throw new GuardianException(se.getErrorId(), se, "Search permission failed");
        }
    }

    /**
     * searchPermission, return the permissions of the permission object with the entities who have them
     * @param session
     * @param filter
     * @return list of EntityPermissionVo
     * @throws GuardianException
     */
    public List<EntityPermissionVo> searchPermission(Session session, PermFilterParams filter) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        // The object is identified by the filter's dataSource and component. Each returned
        // permission is flattened into one entry per holder by perms2EntityPermissionVo.
        PermObj permObj = new PermObj(filter.getDataSource(), filter.getComponent());

        try {
            List<Permission> perms = reviewMgr.findPermsByObj(permObj, filter);
            return perms2EntityPermissionVo(perms);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "search permissions");
        } catch (SecurityException se) {
            String errorMsg = "Failed to search permissions" + " according to the filter: " + filter.toString();
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Builds the search probe from the whole Vo and applies no filter, then flattens the results
     * the same way as searchPermission.
     */
    public List<EntityPermissionVo> findPermission(Session session, PermissionVo permissionVo) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        Permission perm = FortressUtil.fromPermissionVo(permissionVo);

        try {
            List<Permission> perms = reviewMgr.findPermissions(perm);
            return perms2EntityPermissionVo(perms);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "find permission");
        } catch (SecurityException se) {
            String errorMsg = "Failed to search permissions" + " according to the filter: " + permissionVo.toString();
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * find all the Principals who have this permission
     * @param session
     * @param inheritance, if the permissions that is inherited from the upper level entities are considered.
     * @return the users, groups and roles who have this permission
     */
    public PrincipalsVo searchAuthorizedPrincipals(Session session, String component, List<String> dataSource, String action, boolean inheritance)
            throws GuardianException{
        // Convenience form that packs the three parts into a PermissionVo.
        return searchAuthorizedPrincipals(session, new PermissionVo(component, dataSource, action), inheritance);
    }

    /**
     * Finds who holds a permission. Without inheritance, it returns the users, groups and roles
     * assigned directly. With inheritance, it walks descendant roles and records each role's
     * occupants, plus any group that marks that role as heritable. It then walks descendant groups
     * of the heritable root groups, together with the direct groups, and records their members.
     */
    public PrincipalsVo searchAuthorizedPrincipals(Session session, PermissionVo permissionVo, boolean inheritance)
            throws GuardianException{
        if (permissionVo.getDataSource() == null || permissionVo.getDataSource().size() == 0 ||
                StringUtils.isEmpty(permissionVo.getAction())) {
            LOG.warn("Permission dataSource or action cannot be empty");
            throw new GuardianException(53030);
        }
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        Permission perm = FortressUtil.fromPermissionVo(permissionVo);

        try {
            // Replaces the probe with the stored permission, whose user, group, role and
            // heritable-group sets drive the rest. A missing permission surfaces as a
            // FinderException, handled at the end.
            perm = reviewMgr.readPermission(perm);

            Set<String> users = perm.getUsers();
            Set<String> directGroups = perm.getGroups();  // the directly assigned groups of this permission
            Set<String> rootRoles = perm.getRoles();  // the directly assigned roles of this permission

            // 'this permission is granted to these users'
            if (!inheritance) {
                // The direct sets are returned as read, so any of them may be null when nothing is
                // assigned.
                return new PrincipalsVo(users, directGroups, rootRoles);
            }
            // else return the inherited relationships from upper level role/group to its subordinates.

            if (users == null) {
                // A case-insensitive TreeSet is created only when Fortress gave no users.
                // Otherwise names are added to the set Fortress returned.
                users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            }

            // the heritable groups of this permission are the root groups
            Set<String> rootGroups = perm.getHeritableGroups();

            // Heritable groups seed the group walk below. Groups reached through heritable roles
            // are added to this same set.
            if (rootGroups == null) {
                rootGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            }

            Set<String> rolesWithInheritance, groupsWithInheritance;
            // 'this permission can also be granted to the descendants of the directly assigned roles'
            rolesWithInheritance = groupMgr.getDescendantRoles(rootRoles);
            Set<String> roles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (String roleName : rolesWithInheritance) {
                // One LDAP read for each role, and one more for each group listed on it, so the
                // cost grows with the size of the role hierarchy. The stored name is what enters
                // the result.
                Role role = reviewMgr.readRole(new Role(roleName));
                roles.add(role.getName());

                // groups of this role that inherit it become root groups as well
                List<String> groups = role.getGroups();
                if (groups != null) {
                    for (String groupDn : groups) {
                        // A role's groups are DNs, and the cn value names the group. Example:
                        // "cn=g1,ou=Groups" gives "g1".
                        String groupName = dnToName(groupDn, "cn");
                        Group group = groupMgr.read(new Group(groupName));
                        // A group becomes a root only if it lists this role among its heritable
                        // roles. A group that merely holds the role does not pass the permission
                        // on to its descendants.
                        if (group.getHeritableRoles().contains(roleName)) {
                            rootGroups.add(groupName);
                        }
                    }
                }

                // 'this permission can also be granted to the occupants of this role'
                List<String> occupants = role.getOccupants();
                if (occupants != null) {
                    for (String occupantDn : occupants) {
                        // Occupants are DNs, and their uid value becomes the user name added to
                        // the result.
                        users.add(dnToName(occupantDn, "uid"));
                    }
                }
            }

            // 'this permission can also be granted to the descendants of the rootGroups'
            groupsWithInheritance = groupMgr.getDescendantGroups(rootGroups);
            // 'this permission can also be granted to the directly assigned groups'
            if (directGroups != null) {
                // Direct groups are added after the descendants are computed. They count
                // themselves, but their own descendants gain nothing through this path unless the
                // group is also heritable.
                groupsWithInheritance.addAll(directGroups);
            }
            Set<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // Each group is read to obtain its stored name and members. Groups and roles end up in
            // case-insensitive sets, so names differing only in case appear once.
            for (String groupName : groupsWithInheritance) {
                Group group = groupMgr.read(new Group(groupName));
                groups.add(group.getName());

                // 'this permission can also be granted to the members of this group'
                List<String> members = group.getMembers();
                if (members != null) {
                    for (String memberDn : members) {
                        // Empty member entries are skipped so that no "" user is added.
                        if (!"".equals(memberDn)) {
                            users.add(dnToName(memberDn, "uid"));
                        }
                    }
                }
            }
            return new PrincipalsVo(users, groups, roles);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "search authorized principals");
        } catch (SecurityException se) {
            String errorMsg = "Failed to search principals to" +
                    " which this permission is granted: " + permissionVo.toString();
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            // Only a FinderException with id 3006 becomes an empty PrincipalsVo. Every other error
            // is raised with its Fortress id.
            if (se instanceof FinderException && se.getErrorId() == 3006) {
                return new PrincipalsVo();
            }
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Turns Fortress results into one entry per matching holder. When user, role and group are all
     * empty, every holder is listed. Otherwise only holders whose name equals the given value
     * exactly (case-sensitive) are listed. Example: with user "u1" and no role or group, a
     * permission held by u1, u2 and role r1 yields one entry, for u1.
     */
    public List<EntityPermissionVo> filterPermissions(Session session, String user, String role, String group, PermFilterParams filter)
            throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        List<EntityPermissionVo> epVos = new ArrayList<>();

        try {
            List<Permission> perms = reviewMgr.findPermissionsByFilters(user, role, group, filter);
            // allEmpty decides whether the name tests below are skipped altogether.
            boolean allEmpty = StringUtils.isEmpty(user) && StringUtils.isEmpty(role) && StringUtils.isEmpty(group);
            if (perms != null) {
                for (Permission perm : perms) {
                    // orphanPerm turns false as soon as any holder set is non-empty, even if no
                    // holder matched the given names. Such a permission then yields no entry. Only
                    // a permission with no holders at all yields an entry with a null name and
                    // type.
                    boolean orphanPerm = true;
                    if (perm.getUsers()!= null && perm.getUsers().size() > 0) {
                        orphanPerm = false;
                        for (String userName : perm.getUsers()) {
                            if (allEmpty || userName.equals(user)) {
                                PermissionVo permVo = FortressUtil.toPermissionVo(perm, userName, PrincipalType.USER);
                                epVos.add(EntityPermissionVo.UserPerm(userName, permVo));
                            }
                        }
                    }
                    if (perm.getGroups() != null && perm.getGroups().size() > 0) {
                        orphanPerm = false;
                        for (String groupName : perm.getGroups()) {
                            if (allEmpty || groupName.equals(group)) {
                                PermissionVo permVo = FortressUtil.toPermissionVo(perm, groupName, PrincipalType.GROUP);
                                epVos.add(EntityPermissionVo.GroupPerm(groupName, permVo));
                            }
                        }
                    }
                    if (perm.getRoles() != null && perm.getRoles().size() > 0) {
                        orphanPerm = false;
                        for (String roleName : perm.getRoles()) {
                            if (allEmpty || roleName.equals(role)) {
                                PermissionVo permVo = FortressUtil.toPermissionVo(perm, roleName, PrincipalType.ROLE);
                                epVos.add(EntityPermissionVo.RolePerm(roleName, permVo));
                            }
                        }
                    }
                    // orphan permission, not granted to any entity
                    if (orphanPerm) {
                        PermissionVo permVo = FortressUtil.toPermissionVo(perm);
                        // The orphan entry carries the plain permission with no principal
                        // attached.
                        epVos.add(new EntityPermissionVo(null, null, permVo));
                    }
                }
            }
            return epVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "filter permissions");
        } catch (SecurityException se) {
            String errorMsg = "Failed to search permissions" + " by the filter " + filter;
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public List<PermObjVo> filterPermObjs(Session session, PermFilterParams filter)
            throws GuardianException {
        // Searches permission objects by the filter's dataSource and component and converts each
        // one through FortressUtil.
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        List<PermObjVo> permObjVos = new ArrayList<>();
        try {
            PermObj permObj = new PermObj(filter.getDataSource(), filter.getComponent());
            List<PermObj> permObjs = reviewMgr.findPermObjs(permObj, filter);
            for (PermObj obj : permObjs) {
                permObjVos.add(FortressUtil.toPermObjVo(obj));
            }
            return permObjVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            // Refused searches map to id 403, as in the other methods.
            throw new GuardianException(403, "find permission objects");
        } catch (SecurityException se) {
            String errorMsg = "Failed to search permissions by " + "the filter " + filter;
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * The objects are converted before the call, and the result is the object Fortress returns
     * after the move, converted back.
     */
    public PermObjVo movePermObj(Session session, PermObjVo permObjVo, PermObjVo parentObjVo) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        PermObj permObj = FortressUtil.fromPermObjVo(permObjVo);
        PermObj parentObj = FortressUtil.fromPermObjVo(parentObjVo);
        try {
            PermObj movedPermObj = adminMgr.movePermObj(permObj, parentObj);
            return FortressUtil.toPermObjVo(movedPermObj);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "move permission object");
        } catch (SecurityException se) {
            String errorMsg =
                String.format("Failed to move permObj %s under parent permObj %s", permObjVo, parentObjVo);
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Renames through AdminMgr under the caller's session and returns the object Fortress reports,
     * converted back.
     */
    public PermObjVo renamePermObj(Session session, PermObjVo oldObjVo, PermObjVo newObjVo) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        PermObj oldObj = FortressUtil.fromPermObjVo(oldObjVo);
        PermObj newObj = FortressUtil.fromPermObjVo(newObjVo);
        try {
            PermObj renamedPermObj = adminMgr.renamePermObj(oldObj, newObj);
            return FortressUtil.toPermObjVo(renamedPermObj);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "rename permission object");
        } catch (SecurityException se) {
            String errorMsg =
                String.format("Failed to rename permObj %s to new permObj %s", oldObjVo, newObjVo);
            LOG.error(errorMsg);
            LOG.debug("caused by ", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Lists every holder with no name filtering. A permission with 2 users and 1 role gives 3
     * entries, each carrying a PermissionVo tagged with that holder. The orphan flag is cleared
     * inside the loops, so an entry with null principal appears only when all three sets are null
     * or empty.
     */
    private List<EntityPermissionVo> perms2EntityPermissionVo(List<Permission> perms) {
        List<EntityPermissionVo> epVos = new ArrayList<>();
        if (perms != null) {
            for (Permission perm : perms) {
                boolean orphanPerm = true;
                if (perm.getUsers()!= null) {
                    for (String userName : perm.getUsers()) {
                        orphanPerm = false;
                        PermissionVo permVo = FortressUtil.toPermissionVo(perm, userName, PrincipalType.USER);
                        epVos.add(EntityPermissionVo.UserPerm(userName, permVo));
                    }
                }
                if (perm.getGroups() != null) {
                    for (String groupName : perm.getGroups()) {
                        orphanPerm = false;
                        PermissionVo permVo = FortressUtil.toPermissionVo(perm, groupName, PrincipalType.GROUP);
                        epVos.add(EntityPermissionVo.GroupPerm(groupName, permVo));
                    }
                }
                if (perm.getRoles() != null) {
                    for (String roleName : perm.getRoles()) {
                        orphanPerm = false;
                        PermissionVo permVo = FortressUtil.toPermissionVo(perm, roleName, PrincipalType.ROLE);
                        epVos.add(EntityPermissionVo.RolePerm(roleName, permVo));
                    }
                }
                // orphan permission, not granted to any entity
                if (orphanPerm) {
                    PermissionVo permVo = FortressUtil.toPermissionVo(perm);
                    epVos.add(new EntityPermissionVo(null, null, permVo));
                }
            }
        }
        return epVos;
    }

    /**
     * Makes sure the permission OU exists before addPermission adds an object to it. It lists
     * every PERM OU once and creates the "All" parent if missing, using the privileged manager. It
     * then creates the component OU under the caller's session and links it below "All". The
     * parent must exist before addInheritance, which explains the order.
     */
    private void checkOU(Session session, String ou)
        throws GuardianException {
        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        DelAdminMgr delAdminMgrAdmin = FortressUtil.createPrivilegedDelAdminMgr();
        OrgUnit orgUnit = new OrgUnit(ou, OrgUnit.Type.PERM);
        OrgUnit orgUnitParent = new OrgUnit("All", OrgUnit.Type.PERM);
        try {
            // create the parent and the organization unit if they don't exist yet
            List<OrgUnit> ous = delReviewMgr.search(OrgUnit.Type.PERM, "");
            if (!ous.contains(orgUnitParent)) {
                delAdminMgrAdmin.add(orgUnitParent);
            }

            if (!ous.contains(orgUnit)) {
                // Only the component OU itself is created under the caller's session. Both the
                // parent and the inheritance link use the privileged manager.
                delAdminMgr.add(orgUnit);
                // privilege created by system, not requiring session
                delAdminMgrAdmin.addInheritance(orgUnitParent, orgUnit);
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "check organization unit in LDAP");
        } catch (SecurityException se) {
            String errorMsg = "Failed to create permission organization " + ou;
            LOG.debug(errorMsg, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Extracts the value of the given attribute from a DN. Example: dnToName("uid=u1,ou=People",
     * "uid") returns "u1". A string with no "=" or "," is returned unchanged as an already plain
     * name. A DN that contains neither "=" nor "," never reaches the regex. A DN lacking the
     * prefix returns "".
     */
    private static String dnToName(String dn, String prefix) {
        // if dn doesn't contain "=" or ",", it cannot be a dn
        if (dn.contains("=") || dn.contains(",")) {
            // The pattern is compiled on every call. find() lets the match start anywhere in the
            // DN, and group 1 stops at the first comma.
            Pattern pattern = Pattern.compile(prefix + "=([^,]+)(,.+)*");
            Matcher matcher = pattern.matcher(dn);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return "";
            }
        }
        return dn;
    }
}
