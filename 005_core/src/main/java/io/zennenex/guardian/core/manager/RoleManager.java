/*
 * Manages roles through Fortress: listing, reading, adding, updating and deleting them, and
 * assigning or de-assigning a role to a user, a group or another role. Each method builds a
 * Fortress manager through FortressUtil, from the caller's session or as a privileged reader. Each
 * method maps AuthorizationException to GuardianException 403 and other Fortress
 * SecurityExceptions to their own error id. Changes that alter who holds a role are passed to the
 * shared PermChangeKeeper after the Fortress call returns. Role labels are read from and cleared
 * in LabelManager. Deleting a missing role, assigning a role twice and de-assigning an absent
 * assignment are logged and otherwise ignored.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.core.changekeeper.PermChangeKeeper;
import io.zennenex.guardian.core.util.FortressUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.common.util.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.GroupRole;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RoleManager {
    private static final Logger LOG = LoggerFactory.getLogger(RoleManager.class);
    /**
     * Receives each role grant (true) or revoke (false), and the permissions to disable when a
     * role is deleted.
     */
    private PermChangeKeeper permChangeKeeper = PermChangeKeeper.getInstance();
    /**
     * Supplies role labels in getRole and clears them in deleteRole, both times with a null
     * session.
     */
    private LabelManager labelManager = LabelManager.getInstance();

    private RoleManager() {

    }
    /**
     * Eager singleton; the constructor is private, so this is the only instance.
     */
    private static RoleManager instance = new RoleManager();

    public static RoleManager getInstance() {
        return instance;
    }

    //Returns the roles matching the given filter
    public List<RoleVo> getAllRoles(Session session, PrincFilterParams filter) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        List<RoleVo> roleVoList = new ArrayList<>();
        try {
            //Get the list of all the roles
            List<Role> roleList = reviewMgr.findRoles(filter.getSearchVal(), filter);
            for (Role role : roleList) {
                RoleVo roleVo = FortressUtil.toRoleVo(role);
                roleVoList.add(roleVo);
            }
            return roleVoList;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "fetch all the roles");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to fetch all the roles";
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public RoleVo getRole(Session session, String roleName) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            Role role = reviewMgr.readRole(new Role(roleName));
            RoleVo roleVo = FortressUtil.toRoleVo(role);
            // Labels are looked up by principal type name ROLE and the role name. For example,
            // labels "a" and "b" become setLabels(["a","b"]); with none found, setLabels is not
            // called.
            List<LabelVo> labelVos = labelManager.getLabelByPrincipal(null, PrincipalType.ROLE.name(), roleName);
            if (labelVos != null && !labelVos.isEmpty()) {
                List<String> labels = new ArrayList<>();
                for (LabelVo labelVo : labelVos) {
                    labels.add(labelVo.getName());
                }
                roleVo.setLabels(labels);
            }
            return roleVo;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "read role " + roleName);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to read role " + roleName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public RoleVo addRole(Session session, RoleVo roleVo) throws GuardianException {
        //check if the role name is empty
        if (StringUtils.isEmpty(roleVo.getRoleName())) {
            // Rejected before any Fortress manager is created; the second argument names the
            // missing field.
            throw new GuardianException(55006, "roleName");
        }

        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        // The privileged reader takes no session, so reading back the new role does not use the
        // caller's session.
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();

        Role role = FortressUtil.fromRoleVo(roleVo);
        try {
            role = adminMgr.addRole(role);
            // The returned role is re-read from Fortress by name rather than taken from what
            // addRole returned. If addRole throws, role still holds the object built from roleVo,
            // which the error message then names.
            Role readRole = reviewMgr.readRole(new Role(roleVo.getRoleName()));
            //Return the newly added role as read back via readRole
            return FortressUtil.toRoleVo(readRole);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "add role");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to add role " + role.getName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by:", se.getCause());
            // A duplicate entry becomes 51017 with the role name, and it wraps the LDAP cause
            // rather than the Fortress exception.
            if (se.getCause() != null && se.getCause() instanceof LdapEntryAlreadyExistsException) {
                throw new GuardianException(51017, se.getCause(), roleVo.getRoleName());
            }
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public RoleVo updateRole(Session session, RoleVo roleVo) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        try {
            Role fortressRole = FortressUtil.fromRoleVo(roleVo);
            adminMgr.updateRole(fortressRole);
            // As in addRole, the result is read back through the privileged reader after the
            // update succeeds.
            Role readRole = reviewMgr.readRole(new Role(roleVo.getRoleName()));
            return FortressUtil.toRoleVo(readRole);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "update role");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update role " + roleVo.getRoleName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    //Delete the specified role from RBAC
    public void deleteRole(Session session, String roleName) throws GuardianException {
        // Role names in GuardianConstants.RESERVED_ROLES cannot be deleted and fail with 51023
        // before Fortress is called.
        if (GuardianConstants.RESERVED_ROLES.contains(roleName)) {
            throw new GuardianException(51023, roleName);
        }
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            GroupManager groupManager = GroupManager.getInstance();
            PermManager permManager = PermManager.getInstance();
            // The affected users and inherited permissions are gathered before deleteRole, while
            // the role and its assignments still exist. These lookups use a null session.
            Set<String> affectedUsers = getAuthorizedUsers(null, roleName);
            Set<String> roleGroups = getAuthorizedGroups(null, roleName);
            for (String group : roleGroups) {
                // Group members are added to the same HashSet, so a user assigned directly and
                // also through a group appears once. For example, direct {u1} plus group members
                // {u1, u2} gives {u1, u2}.
                affectedUsers.addAll(groupManager.getAssignedUsers(null, group));
            }
            List<PermissionVo> affectedPerms = permManager.inheritedPermission(null, new RoleVo(roleName));
            // The role is deleted first, then its labels are cleared, then the keeper disables the
            // collected permissions for the collected users. If deleteRole throws, neither the
            // labels nor the keeper change.
            adminMgr.deleteRole(new Role(roleName));
            labelManager.clearPrincipalLabels(null, new PrincipalVo(PrincipalType.ROLE, roleName));
            LOG.info("Delete role: {} and update permission change list", roleName);
            permChangeKeeper.disable(affectedPerms, affectedUsers);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "delete role");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // Only ROLE_NOT_FOUND from Fortress is tolerated, so deleting a role that does not
            // exist ends quietly. Every other error id is rethrown.
            if (se.getErrorId() != ErrorCodes.ROLE_NOT_FOUND) {
                String errorMsg = "Failed to delete role " + roleName;
                LOG.error(errorMsg, se);
                LOG.error("Caused by: ", se.getCause());
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            } else {
                LOG.info("Deleting a non-existing role {}", roleName);
            }
        }
    }

    /**
     * @param session    The session user who perform the operation
     * @param entityRoleVo contains name (user id, group name or role name)
     *                   princType (user or group or role) and role name
     * @throws GuardianException
     */
    public void assign(Session session, EntityRoleVo entityRoleVo) throws GuardianException {
        String principal = entityRoleVo.getName();
        PrincipalType princType = entityRoleVo.getPrincipalType();
        String roleName = entityRoleVo.getRoleName();
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            // The principal type picks the Fortress call. Each keeper update follows that call, so
            // a call that throws records nothing.
            switch (princType) {
                //Assign role to a user
                case USER:
                    UserRole userRole = new UserRole(principal, roleName);
                    adminMgr.assignUser(userRole);
                    LOG.info("Assign role: {} to user: {} and update permission change list", roleName, principal);
                    // true marks a grant, pairing the role with the user.
                    permChangeKeeper.put(new RoleVo(roleName), new UserVo(principal), true);
                    break;
                //Assign role to a group
                case GROUP:
                    GroupRole groupRole = new GroupRole(principal, roleName);
                    // The heritable flag goes to Fortress. The keeper is told only when it is set,
                    // so a non-heritable group assignment records no permission change.
                    adminMgr.assignGroup(groupRole, entityRoleVo.isHeritable());
                    if (entityRoleVo.isHeritable()) {
                        LOG.info("Assign role: {} to group: {} with heritable option and update permission change list"
                                , roleName, principal);
                        permChangeKeeper.put(new RoleVo(roleName), new GroupVo(principal), true);
                    }
                    break;
                //Assign a role to another role
                case ROLE:
                    // roleName is passed as the first (parent) role of addInheritance and
                    // principal as the second (child), so the principal role comes to inherit
                    // roleName.
                    adminMgr.addInheritance(new Role(roleName), new Role(principal));
                    LOG.info("Assign role: {} to role: {} and update permission change list", roleName, principal);
                    permChangeKeeper.put(new RoleVo(roleName), new RoleVo(principal), true);
                    break;
                default:
                    throw new GuardianException(51019, String.valueOf(princType));
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("assign role: %s to %s: %s", roleName, princType, principal);
            // Unlike the other handlers, this 403 carries only the message; the
            // AuthorizationException is logged but not attached.
            throw new GuardianException(403, errorMsg);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // Error ids 2008 and 2028 are logged as already assigned and treated as success. The
            // keeper is not updated, because its call comes after the Fortress call that threw.
            if (se.getErrorId() == 2008 || se.getErrorId() == 2028) {
                LOG.info("Role: {} is already assigned to {}: {}", roleName, princType, principal);
            } else {
                String errorMsg = String.format("Failed to assign role: %s to %s: %s", roleName, princType, principal);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            }
        }
    }

    /**
     * @param session    The session user who perform the operation
     * @param entityRoleVo contains name (user id, group name or role name)
     *                   princType (user or group or role) and role name
     * @throws GuardianException
     */
    public void deassign(Session session, EntityRoleVo entityRoleVo) throws GuardianException {
        String principal = entityRoleVo.getName();
        PrincipalType princType = entityRoleVo.getPrincipalType();
        String roleName = entityRoleVo.getRoleName();
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        try {
            switch (princType) {
                //De-assign role from a user
                case USER:
                    UserRole userRole = new UserRole(principal, roleName);
                    adminMgr.deassignUser(userRole);
                    LOG.info("Deassign role: {} from user: {} and update permission change list", roleName, principal);
                    // false marks a revoke, mirroring the true passed in assign.
                    permChangeKeeper.put(new RoleVo(roleName), new UserVo(principal), false);
                    break;
                //De-assign role from a group
                case GROUP:
                    GroupRole groupRole = new GroupRole(principal, roleName);
                    adminMgr.deassignGroup(groupRole);
                    LOG.info("Deassign role: {} from group: {} and update permission change list", roleName, principal);
                    // Unlike assign, a group de-assignment always updates the keeper, whatever the
                    // heritable flag.
                    permChangeKeeper.put(new RoleVo(roleName), new GroupVo(principal), false);
                    break;
                //De-assign a role from another role
                case ROLE:
                    adminMgr.deleteInheritance(new Role(roleName), new Role(principal));
                    LOG.info("Deassign role: {} from role: {} and update permission change list", roleName, principal);
                    permChangeKeeper.put(new RoleVo(roleName), new RoleVo(principal), false);
                    break;
                default:
                    throw new GuardianException(51019, String.valueOf(princType));

            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            String errorMsg = String.format("de-assign role: %s from %s: %s", roleName, princType, principal);
            throw new GuardianException(403, ae, errorMsg);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // Error ids 2009 and 2029 are logged as not assigned and the method returns normally,
            // again without a keeper update.
            if (se.getErrorId() == 2009 || se.getErrorId() == 2029) {
                LOG.info("Role: {} is not assigned to {}: {}", roleName, princType, principal);
            } else {
                String errorMsg = String.format("Failed to de-assign role: %s from %s: %s", roleName, princType, principal);
                LOG.error(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            }
        }
    }

    public Set<String> getAuthorizedUsers(Session session, String roleName) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        // A new HashSet collapses repeated user ids and stays mutable; deleteRole adds group
        // members to the set returned here.
        Set<String> userSet = new HashSet<>();
        try {
            List<User> users = reviewMgr.authorizedUsers(new Role(roleName));
            for (User user : users) {
                userSet.add(user.getUserId());
            }
            return userSet;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "find authorized users of role " + roleName);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find authorized users for role " + roleName;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    public Set<String> getAuthorizedGroups(Session session, String roleName) throws GuardianException {
        GroupMgr groupMgr = FortressUtil.createGroupMgr(session);
        try {
            // The set from Fortress is returned as is; deleteRole only iterates it.
            Set<String> groups = groupMgr.authorizedGroups(new Role(roleName));
            return groups;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "find authorized groups of role " + roleName);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find authorized groups for role " + roleName;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }
}
