package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.conf.LdapType;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.core.util.FortressUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.cxf.common.util.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.DelReviewMgr;
import org.apache.directory.fortress.core.PwPolicyMgr;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.PwPolicy;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that manages adminstrative roles and permissions of Fortress
 */
@Deprecated
public class AdminManager {
    private static final Logger LOG = LoggerFactory.getLogger(AdminManager.class);
    private static final AdminManager instance = new AdminManager();
    public static final String ADMIN_MGR = "org.apache.directory.fortress.core.impl.AdminMgrImpl";
    public static final String REVIEW_MGR = "org.apache.directory.fortress.core.impl.ReviewMgrImpl";
    public static final String DEL_ADMIN_MGR = "org.apache.directory.fortress.core.impl.DelAdminMgrImpl";
    public static final String GROUP_MGR = "org.apache.directory.fortress.core.impl.GroupMgrImpl";
    private LdapType ldapType;

    public static AdminManager getInstance() {
        return instance;
    }

    private AdminManager() {
        GuardianConfiguration conf = new GuardianConfiguration();
        ldapType = conf.getEnum(GuardianVars.GUARDIAN_SERVER_LDAP_TYPE.varname, LdapType.APACHEDS);
    }

    /**
     * Get all the permissions that need administrative permissions to operate
     * @return Mapping of authorized requests in A3 manager to permissions
     */
    public static Map<String, List<String>> getAdminPerms() {
        Map<String, List<String>> adminPerms = new HashMap<String, List<String>>();
        // DelAdminMgr permissions
        List<String> delAdminMgrPerms = new ArrayList<String>();
        delAdminMgrPerms.add("addRole");
        delAdminMgrPerms.add("deleteRole");
        delAdminMgrPerms.add("updateRole");
        delAdminMgrPerms.add("assignUser");
        delAdminMgrPerms.add("deassignUser");
        delAdminMgrPerms.add("addOU");
        delAdminMgrPerms.add("deleteOU");
        delAdminMgrPerms.add("updateOU");
        adminPerms.put(DEL_ADMIN_MGR, delAdminMgrPerms);

        // GroupMgr permissions
        List<String> groupMgrPerms = new ArrayList<String>();
        groupMgrPerms.add("find");
        groupMgrPerms.add("findWithUsers");
        groupMgrPerms.add("add");
        groupMgrPerms.add("read");
        groupMgrPerms.add("update");
        groupMgrPerms.add("delete");
        groupMgrPerms.add("assign");
        groupMgrPerms.add("deassign");
        groupMgrPerms.add("addInheritance");
        groupMgrPerms.add("deleteInheritance");
        groupMgrPerms.add("addOwner");
        groupMgrPerms.add("removeOwner");
        groupMgrPerms.add("assignedUsers");
        groupMgrPerms.add("authorizedUsers");
        groupMgrPerms.add("authorizedGroups");
        adminPerms.put(GROUP_MGR, groupMgrPerms);

        // AdminMgr permissions
        List<String> adminMgrPerms = new ArrayList<String>();
        // permission
        adminMgrPerms.add("addPermission");
        adminMgrPerms.add("deletePermission");
        adminMgrPerms.add("addPermObj");
        adminMgrPerms.add("deletePermObj");
        adminMgrPerms.add("grantPermission");
        adminMgrPerms.add("grantPermissionUser");
        adminMgrPerms.add("grantPermissionGroup");
        adminMgrPerms.add("revokePermission");
        adminMgrPerms.add("revokePermissionUser");
        adminMgrPerms.add("revokePermissionGroup");
        // resource quota
        adminMgrPerms.add("createQuota");
        adminMgrPerms.add("updateQuota");
        adminMgrPerms.add("deleteQuota");
        adminMgrPerms.add("deleteQuotaOU");
        // role
        adminMgrPerms.add("addRole");
        adminMgrPerms.add("updateRole");
        adminMgrPerms.add("deleteRole");
        adminMgrPerms.add("assignUser");
        adminMgrPerms.add("deassignUser");
        adminMgrPerms.add("assignGroup");
        adminMgrPerms.add("deassignGroup");
        adminMgrPerms.add("addInheritance");
        adminMgrPerms.add("deleteInheritance");
        // user
        adminMgrPerms.add("addUser");
        adminMgrPerms.add("deleteUser");
        adminMgrPerms.add("updateUser");
        adminMgrPerms.add("resetPassword");
        adminMgrPerms.add("changePassword");
        adminMgrPerms.add("lockUserAccount");
        adminMgrPerms.add("unlockUserAccount");
        adminPerms.put(ADMIN_MGR, adminMgrPerms);

        // ReviewMgr permissions
        List<String> reviewMgrPerms = new ArrayList<String>();
        //quota
        reviewMgrPerms.add("readQuota");
        reviewMgrPerms.add("findQuota");
        // user / role
        reviewMgrPerms.add("readRole");
        reviewMgrPerms.add("findRoles");
        reviewMgrPerms.add("authorizedUsers");
        reviewMgrPerms.add("findUsers");
        reviewMgrPerms.add("readUser");
        reviewMgrPerms.add("assignedRoles");
        reviewMgrPerms.add("userPermissions");
        reviewMgrPerms.add("rolePermissions");
        reviewMgrPerms.add("groupPermissions");
        // permission
        reviewMgrPerms.add("findPermissions");
        reviewMgrPerms.add("findPermsByObj");
        reviewMgrPerms.add("findPermissionsByFilters");
        reviewMgrPerms.add("findPermObjs");
        adminPerms.put(REVIEW_MGR, reviewMgrPerms);

        return adminPerms;
    }

    /**
     * Get all the available administrative roles
     * @param session Fortress session of reviewing user
     * @return All the available roles in Guardian
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public List<AdminRoleVo> getAllRoles(Session session) throws GuardianException {
        DelReviewMgr delReviewMgr = FortressUtil.createDelReviewMgr(session);
        List<AdminRoleVo> roleVoList = new ArrayList<AdminRoleVo>();
        try {
            List<AdminRole> roleList = delReviewMgr.findRoles("");
            for (AdminRole role : roleList) {
                AdminRoleVo roleVo = FortressUtil.toAdminRoleVo(role);
                roleVoList.add(roleVo);
            }
            return roleVoList;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, new String[]{"fetch all the administrative roles"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to fetch all the roles";
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get the administrative role with specified name
     * @param session Fortress session of reviewing user
     * @param roleName be reviewed role name
     * @return VO structure of the reviewed role
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public AdminRoleVo getRole(Session session, String roleName) throws GuardianException {
        DelReviewMgr delReviewMgr = FortressUtil.createDelReviewMgr(session);
        try {
            AdminRole role = delReviewMgr.readRole(new AdminRole(roleName));
            return FortressUtil.toAdminRoleVo(role);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read administrative role " + roleName});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to read the administrative role " + roleName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get the permission of a given administrative role
     * @param session Fortress session of reviewing user
     * @param roleName be reviewed role name
     * @return Permissions granted to the reviewed role
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public List<PermissionVo> rolePermissions(Session session, String roleName) throws GuardianException {
        DelReviewMgr delReviewMgr = FortressUtil.createDelReviewMgr(session);
        try {
            List<Permission> permissions = delReviewMgr.rolePermissions(new AdminRole(roleName));
            List<PermissionVo> permVos = new ArrayList<PermissionVo>();
            for (Permission perm : permissions) {
                permVos.add(FortressUtil.toPermissionVo(perm));
            }
            return permVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read permissions of administrative role " + roleName});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to find permission for administrative role " + roleName;
            LOG.error(errorMsg, se);
            LOG.error("Caused by:", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Add a new administrative role
     * @param session Fortress session of the operating user
     * @param roleVo the new role to be added
     * @return The new added role with timestamp
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public AdminRoleVo addAdminRole(Session session, AdminRoleVo roleVo) throws GuardianException {
        if (StringUtils.isEmpty(roleVo.getRoleName())) {
            throw new GuardianException(55006, new String[]{"roleName"});
        }
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        AdminRole adminRole = FortressUtil.fromAdminRoleVo(roleVo);
        try {
            delAdminMgr.addRole(adminRole);
            // read back from fortress to get timestamps
            AdminRole readRole = delReviewMgr.readRole(new AdminRole(roleVo.getRoleName()));
            LOG.info("Admin role {} added to fortress", roleVo.getRoleName());
            return FortressUtil.toAdminRoleVo(readRole);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"add administrative role " + roleVo.getRoleName()});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to add administrative role " + roleVo.getRoleName();
            LOG.error(errorMsg, se);
            LOG.debug("Caused by:", se.getCause());
            if (se.getCause() instanceof LdapEntryAlreadyExistsException) {
                throw new GuardianException(51017, se, new String[]{roleVo.getRoleName()});
            }
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Delete an administrative role by given name
     * @param session Fortress session of the operating user
     * @param adminRoleName Name of role to be removed
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void deleteAdminRole(Session session, String adminRoleName) throws GuardianException {
        if (GuardianConstants.RESERVED_ADMIN_ROLES.contains(adminRoleName)) {
            throw new GuardianException(51024, new String[]{adminRoleName});
        }
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        try {
            delAdminMgr.deleteRole(new AdminRole(adminRoleName));
            LOG.info("Admin role {} removed from fortress", adminRoleName);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"delete administrative role " + adminRoleName});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to remove administrative role " + adminRoleName;
            LOG.error(errorMsg, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Update the existent administrative role with new properties
     * @param session Fortress session of operating user
     * @param roleVo New and complete properties of the role to be updated, plus the old role name.
     * @return The updated role with updated properties
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public AdminRoleVo updateAdminRole(Session session, AdminRoleVo roleVo) throws GuardianException {
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        AdminRole adminRole = FortressUtil.fromAdminRoleVo(roleVo);
        try {
            delAdminMgr.updateRole(adminRole);
            AdminRole readRole = delReviewMgr.readRole(new AdminRole(roleVo.getRoleName()));
            return FortressUtil.toAdminRoleVo(readRole);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"update administrative role " + roleVo});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update administrative role " + roleVo.getRoleName();
            LOG.error(errorMsg, se);
            LOG.debug("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Assign an administrative role to a user
     * @param session Fortress session of operating user
     * @param entityRoleVo Target role and user
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void assign(Session session, EntityRoleVo entityRoleVo) throws GuardianException {
        assign(session, entityRoleVo, false);
    }

    /**
     * Assign an administrative role to a user
     * @param session Fortress session of operating user
     * @param entityRoleVo Target role and user
     * @param isSystem Assign as a system access
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void assign(Session session, EntityRoleVo entityRoleVo, boolean isSystem) throws GuardianException {
        String principal = entityRoleVo.getName();
        PrincipalType princType = entityRoleVo.getPrincipalType();
        String roleName = entityRoleVo.getRoleName();
        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        try {
            switch (princType) {
                case USER:
                    UserAdminRole userAdminRole = new UserAdminRole(principal, roleName);
                    delAdminMgr.assignUser(userAdminRole, isSystem);
                    break;
                default:
                    throw new GuardianException(51019, new String[]{String.valueOf(princType)});
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"assign adminstrative roles"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            if (se.getErrorId() == 9021) { // user already assigned
                LOG.info("Admin role: {} is already assigned to {}: {}", roleName, princType, principal);
                return;
            }
            String errorMsg = String.format("Failed to assign admin role: %s to %s: %s", roleName, princType, principal);
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * De-assign a user from a given administrative role
     * @param session Fortress session of operating user
     * @param entityRoleVo Target role and user to be de-assigned
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void deassign(Session session, EntityRoleVo entityRoleVo) throws GuardianException {
        deassign(session, entityRoleVo, false);
    }

    /**
     * De-assign a user from a given administrative role
     * @param session Fortress session of operating user
     * @param entityRoleVo Target role and user to be de-assigned
     * @param isSystem De-assign as a system access
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void deassign(Session session, EntityRoleVo entityRoleVo, boolean isSystem) throws GuardianException {
        String principal = entityRoleVo.getName();
        PrincipalType princType = entityRoleVo.getPrincipalType();
        String roleName = entityRoleVo.getRoleName();

        DelAdminMgr delAdminMgr = FortressUtil.createDelAdminMgr(session);
        try {
            switch (princType) {
                case USER:
                    UserAdminRole userAdminRole = new UserAdminRole(principal, roleName);
                    delAdminMgr.deassignUser(userAdminRole, isSystem);
                    break;
                default:
                    throw new GuardianException(51019, new String[]{String.valueOf(princType)});
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"de-assign administrative roles"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            if (se.getErrorId() == 9023) { // user already deassigned
                LOG.info("Admin role: {} is not assigned to {}: {}", roleName, princType, principal);
                return;
            }
            String errorMsg = String.format("Failed to de-assign administrative role: %s from %s: %s", roleName, princType, principal);
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Grant the permission to an administrative role
     * @param session Fortress session of the operation user
     * @param entityPermissionVo The permission and the role of be-granted
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void grantAdminPermission(Session session, EntityPermissionVo entityPermissionVo) throws GuardianException {
        PrincipalType type = entityPermissionVo.getPrincipalType();
        if (type != PrincipalType.ROLE) {
            LOG.info("Cannot grant admin permission to {} object", type);
            throw new GuardianException(51019, new String[]{String.valueOf(type)});
        }
        entityPermissionVo.getPermissionVo().setAdministrative(true);
        PermManager.getInstance().grant(session, entityPermissionVo);
    }

    /**
     * Revoke the permission from an administrative role
     * @param session Fortress session of the operation user
     * @param entityPermissionVo The permission and the role to be revoked
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public void revokeAdminPermission(Session session, EntityPermissionVo entityPermissionVo) throws GuardianException {
        entityPermissionVo.getPermissionVo().setAdministrative(true);
        PermManager.getInstance().revoke(session, entityPermissionVo);
    }

    /**
     * Get Guardian's password policy.
     * Current we will just use the password policy configured in the default LDAPServer
     * @param session Fortress session of the operation user
     * @return Current password policy of Guardian
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public PwPolicyVo passwordPolicy(Session session) throws GuardianException {
        try {
            PwPolicy pwPolicy = FortressUtil.createPwPolicyMgr(session).read("default");
            return FortressUtil.toPwPolicyVo(pwPolicy);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read password policy"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to read password policy";
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Update Guardian's password policy.
     * Current we will just apply to the default LDAPServer's password policy
     * @param session Fortress session of the operation user
     * @param pwPolicyVo New password policy to be applied
     * @return The password policy applied
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public PwPolicyVo updatePasswordPolicy(Session session, PwPolicyVo pwPolicyVo) throws GuardianException {
        PwPolicy pwPolicy = FortressUtil.fromPwPolicyVo(pwPolicyVo);
        try {
            PwPolicyMgr pwPolicyMgr = FortressUtil.createPwPolicyMgr(session);
            pwPolicyMgr.update(pwPolicy);
            PwPolicy pwPolicyUpdated = pwPolicyMgr.read("default");
            return FortressUtil.toPwPolicyVo(pwPolicyUpdated);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"update password policy"});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update password policy";
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get the list of users who have a given administrative role
     * @param session Fortress session of the operation user
     * @param adminRoleName Target role to be reviewed
     * @return The list of the users who have the given role
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public List<UserVo> authorizedUsers(Session session, String adminRoleName) throws GuardianException {
        List<UserVo> userVos = new ArrayList<UserVo>();
        DelReviewMgr delReviewMgr = FortressUtil.createDelReviewMgr(session);
        try {
            List<User> users = delReviewMgr.assignedUsers(new AdminRole(adminRoleName));
            if (users != null) {
                for (User user : users) {
                    userVos.add(FortressUtil.toUserVo(user, ldapType, false));
                }
            }
            return userVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read users who has administrative role " + adminRoleName});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to get the authorized users of administrative role " + adminRoleName;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Get a list of roles assigned to a given user
     * @param session Fortress session of the operation user
     * @param username Target user name to be reviewed
     * @return List of roles granted to the user
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public List<AdminRoleVo> assignedRoles(Session session, String username) throws GuardianException {
        List<AdminRoleVo> adminRoleVos = new ArrayList<>();
        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        try {
            List<UserAdminRole> roles = delReviewMgr.assignedRoles(new User(username));
            if (roles != null) {
                for (UserAdminRole uar : roles) {
                    adminRoleVos.add(new AdminRoleVo(uar.getName()));
                }
            }
            return adminRoleVos;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, new String[]{"read administrative roles assigned to user " + username});
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to get the assigned roles of user " + username;
            LOG.error(errorMsg, se);
            throw new GuardianException(se.getErrorId(), se, new String[]{errorMsg});
        }
    }

    /**
     * Test whether a user has all the administrative roles specified
     * @param session Fortress session of the operating user
     * @param username Target user to be reviewed
     * @param adminRoles roles to be validated
     * @return whether the user has all the administrative roles
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public boolean hasRole(Session session, String username, List<String> adminRoles) throws GuardianException {
        // if no operation user or target user specified, the check passes
        // if the requested roles are empty, let's assume target user has these roles
        if (adminRoles == null || adminRoles.size() == 0) {
            return true;
        }
        String targetUser = username;
        if (StringUtils.isEmpty(targetUser)) {
            if (session != null) {
                targetUser = session.getUserId();
            }
        }
        if (StringUtils.isEmpty(targetUser)) {
            return true;
        }

        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        try {
            Set<String> ownedRoles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            List<UserAdminRole> roles = delReviewMgr.assignedRoles(new User(targetUser));
            if (roles != null) {
                for (UserAdminRole uar : roles) {
                    ownedRoles.add(uar.getName());
                }
            }
            return ownedRoles.containsAll(adminRoles);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            LOG.error("Cannot get the assigned roles of user {} due to :", username, se);
        }
        return false;
    }

    /**
     * Test whether a user has any of the administrative roles specified
     * @param session Fortress session of the operating user
     * @param username Target user to be reviewed
     * @param adminRoles roles to be validated
     * @return whether the user has any of the administrative roles
     * @throws GuardianException In any case of exception. Guardian exception will hide the pitfall of Fortress
     */
    public boolean hasAnyRole(Session session, String username, List<String> adminRoles) throws GuardianException {
        // if no operation user or target user specified, the check passes
        // if the requested roles are empty, let's assume target user has these roles
        if (adminRoles == null || adminRoles.size() == 0) {
            return true;
        }
        String targetUser = username;
        if (StringUtils.isEmpty(targetUser)) {
            if (session != null) {
                targetUser = session.getUserId();
            }
        }
        if (StringUtils.isEmpty(targetUser)) {
            return true;
        }

        DelReviewMgr delReviewMgr = FortressUtil.createPrivilegedDelReviewMgr();
        try {
            Set<String> ownedRoles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            List<UserAdminRole> roles = delReviewMgr.assignedRoles(new User(targetUser));
            if (roles != null) {
                for (UserAdminRole uar : roles) {
                    ownedRoles.add(uar.getName());
                }
            }
            for (String target : adminRoles) {
                if (ownedRoles.contains(target)) {
                    return true;
                }
            }
            return false;
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            LOG.error("Cannot get the assigned roles of user {} due to :", username, se);
        }
        return false;
    }
}
