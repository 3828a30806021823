/*
 * Exposes administrative roles, role permissions, role assignments and the password policy as REST
 * endpoints. Each handler is a thin wrapper: it pulls the caller's Fortress Session out of the
 * HTTP session and forwards it, with the request data, to the injected AdminManager. Path
 * variables such as the role name are written into the body objects before forwarding, so the path
 * overrides any name sent in the body. Handlers that change roles, role assignments or role
 * permissions call DelegationAdminEnvironment.modify() only after the manager call returns, so a
 * thrown GuardianException skips it. Two read endpoints take a revision parameter and blank out
 * some fields for callers below revision 1.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.core.manager.AdminManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.entity.response.CheckResultEntity;
import io.zennenex.guardian.server.boot.util.DelegationAdminEnvironment;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/admin")
@Api(tags = "admin", description = "Administrative")
public class AdminController {
    /**
     * Set once by the constructor and shared by all requests, so no handler keeps per-request
     * state in the controller.
     */
    private AdminManager adminManager;

    /**
     * Spring supplies the AdminManager bean through this constructor.
     */
    @Autowired
    public AdminController(AdminManager adminManager) {
        this.adminManager = adminManager;
    }

    @GetMapping("/permissions")
    @ApiOperation(value = "Return list of admin permissions", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "ListAdminPermsRequest", level = AuditLevel.READ, operationFormat = "list all administrative permissions")
    public Map<String, List<String>> getAdminPerms() {
        // A static call with no session argument, so this handler never reads the FORTRESS_SESSION
        // attribute; the result maps each key to a list of permission strings.
        return AdminManager.getAdminPerms();
    }

    @GetMapping("/roles")
    @ApiOperation(value = "Return list of admin roles", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "ListAdminRoleRequest", level = AuditLevel.READ, operationFormat = "list all administrative roles")
    public List<AdminRoleVo> getAllRoles(HttpServletRequest request) throws GuardianException {
        // request.getSession() creates an HTTP session if none exists, so the lookup itself never
        // fails. However, the attribute is null when nothing was stored under FORTRESS_SESSION,
        // and that null is passed on unchanged. Every later handler that uses a session starts
        // with this same lookup.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return adminManager.getAllRoles(session);
    }

    @PostMapping("/roles")
    @ApiOperation(value = "Add a new admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "CreateAdminRoleRequest", level = AuditLevel.ADD, operationFormat = "add administrative role [%s]")
    public AdminRoleVo addAdminRole(HttpServletRequest request,
        @RequestBody AdminRoleVo adminRoleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager's return value, not the request body, becomes the response.
        return adminManager.addAdminRole(session, adminRoleVo);
    }

    @GetMapping("/roles/{rolename}")
    @ApiOperation(value = "Return the admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "AdminRoleInfoRequest", level = AuditLevel.READ, operationFormat = "read administrative role [%s]")
    public AdminRoleVo getAdminRole(HttpServletRequest request, @PathVariable("rolename") String rolename)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The role to read is named only by the path variable.
        return adminManager.getRole(session, rolename);
    }

    /**
     * Only adminRoleVo is handed to the manager; its role name is taken from the path.
     */
    @PutMapping("/roles/{rolename}")
    @ApiOperation(value = "Update the admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "UpdateAdminRoleRequest", level = AuditLevel.UPDATE, operationFormat = "update administrative role [%s] to [%s]")
    public AdminRoleVo updateAdminRole
        (HttpServletRequest request,
            @PathVariable("rolename") String rolename,
            @RequestBody AdminRoleVo adminRoleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Must run before the update call so the manager sees the path name; for example, PUT
        // /roles/ops with a body roleName of "dev" updates "ops".
        adminRoleVo.setRoleName(rolename);
        AdminRoleVo updated = adminManager.updateAdminRole(session, adminRoleVo);
        // Reached only if updateAdminRole returned without throwing; on a GuardianException,
        // modify() is not called.
        DelegationAdminEnvironment.modify();
        return updated;
    }

    @DeleteMapping("/roles/{rolename}")
    @ApiOperation(value = "Delete the admin role", notes = "login is need")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "DeleteAdminRoleRequest", level = AuditLevel.DELETE, operationFormat = "delete administrative role [%s]")
    public void deleteAdminRole(HttpServletRequest request, @PathVariable("rolename") String adminRoleName)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        adminManager.deleteAdminRole(session, adminRoleName);
        // Same ordering as the update: modify() runs only after the delete returns normally.
        DelegationAdminEnvironment.modify();
    }

    @PutMapping("/roles/{rolename}/assign")
    @ApiOperation(value = "Assign admin role to user", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "AssignAdminRoleRequest", level = AuditLevel.UPDATE,
        operationFormat = "assign administrative role [%s], entity [%s] (user is system: [%s])")
    public void assignAdminRole(HttpServletRequest request, @PathVariable("rolename") String roleName,
        @RequestBody EntityRoleVo entityRoleVo, @RequestParam(name = "isSystem", defaultValue = "false", required = false) boolean isSystem)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Overwrites any role name in the body; a body with roleName "x" sent to /roles/ops/assign
        // assigns "ops".
        entityRoleVo.setRoleName(roleName);
        // isSystem is false when the query parameter is absent and is passed straight to the
        // manager alongside the body entity.
        adminManager.assign(session, entityRoleVo, isSystem);
        DelegationAdminEnvironment.modify();
    }

    @PutMapping("/roles/{rolename}/deassign")
    @ApiOperation(value = "Deassign admin role from user", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "DeassignAdminRoleRequest", level = AuditLevel.UPDATE,
        operationFormat = "deassign administrative role [%s], entity [%s] (user is system: [%s])")
    public void deassignAdminRole(HttpServletRequest request, @PathVariable("rolename") String roleName,
        @RequestBody EntityRoleVo entityRoleVo, @RequestParam(name = "isSystem", defaultValue = "false", required = false) boolean isSystem)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same path-over-body rule as assignAdminRole; the two handlers mirror each other step for
        // step, including the trailing modify().
        entityRoleVo.setRoleName(roleName);
        adminManager.deassign(session, entityRoleVo, isSystem);
        DelegationAdminEnvironment.modify();
    }

    @GetMapping("/roles/{rolename}/permissions")
    @ApiOperation(value = "find admin role permissions", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "AdminRolePermRequest", level = AuditLevel.READ, operationFormat = "get admin permissions of administrative role [%s]")
    public List<PermissionVo> findRolePermissions(HttpServletRequest request,
        @PathVariable("rolename") String roleName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return adminManager.rolePermissions(session, roleName);
    }

    @PutMapping("/roles/{rolename}/grant")
    @ApiOperation(value = "grant permission to admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "GrantAdminPermRequest", level = AuditLevel.UPDATE, operationFormat = "grant admin permission [%s] to admin role [%s]")
    public void grantAdminPermission(HttpServletRequest request,
        @RequestBody PermissionVo permissionVo,
        @PathVariable("rolename") String roleName)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // RolePerm combines the path role name and the body permission into the single
        // EntityPermissionVo the manager takes besides the session.
        adminManager.grantAdminPermission(session, EntityPermissionVo.RolePerm(roleName, permissionVo));
        DelegationAdminEnvironment.modify();
    }

    @PutMapping("/roles/{rolename}/revoke")
    @ApiOperation(value = "revoke permission from admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "revokeAdminPermission", level = AuditLevel.UPDATE, operationFormat = "revoke admin permission [%s] from admin role [%s]")
    public void revokeAdminPermission(HttpServletRequest request,
        @RequestBody PermissionVo permissionVo,
        @PathVariable("rolename") String roleName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Built exactly as in grantAdminPermission, so grant and revoke address the same
        // role-permission pair for the same path and body.
        EntityPermissionVo entityPermissionVo = EntityPermissionVo.RolePerm(roleName, permissionVo);
        adminManager.revokeAdminPermission(session, entityPermissionVo);
        DelegationAdminEnvironment.modify();
    }

    @GetMapping("/roles/{rolename}/assignedUsers")
    @ApiOperation(value = "Return list of users who have the admin role", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "AssignedUsersRequest", level = AuditLevel.READ, operationFormat = "get assigned users of administrative role [%s]")
    public List<UserVo> getAssignedUsers(HttpServletRequest request,
            @PathVariable("rolename") String roleName,
            @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager may return null; the guard below checks for it, and null is then returned as
        // is.
        List<UserVo> userVos = adminManager.authorizedUsers(session, roleName);
        // revision defaults to 0, so callers that omit it get the reduced form, and any value of 1
        // or more skips the stripping. For example, revision=0 clears mobile, phone, labels and
        // both timestamps on each user, while revision=1 returns them untouched.
        if (userVos != null && revision < 1) {
            // Changes the UserVo objects from the manager's list in place through their setters.
            for (UserVo userVo : userVos) {
                userVo.setMobile(null);
                userVo.setPhone(null);
                userVo.setLabels(null);
                userVo.setCreateTime(null);
                userVo.setModifyTime(null);
            }
        }
        return userVos;
    }

    @GetMapping("/users/{username}/roles")
    @ApiOperation(value = "Return list of admin roles owned by the user", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "UserAdminRoleRequest", level = AuditLevel.READ, operationFormat = "get assigned administrative roles of user [%s]")
    public List<AdminRoleVo> getAssignedRoles(HttpServletRequest request,
        @PathVariable("username") String userName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The user is taken from the path, not from the session, so an admin can query another
        // user's roles.
        return adminManager.assignedRoles(session, userName);
    }

    @GetMapping("/hasRole")
    @ApiOperation(value = "check whether the user has all of the roles", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "HasRoleRequest", level = AuditLevel.CHECK, operationFormat = "check whether user [%s] has all of administrative roles [%s]")
    public CheckResultEntity hasRole(HttpServletRequest request,
        @RequestParam("username") String userName,
        @RequestParam("adminrole") List<String> adminRoles)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Turns the manager's boolean into a numeric code: 0 when hasRole returns true, 1 when it
        // returns false. A repeated adminrole query parameter binds to the list.
        return new CheckResultEntity(adminManager.hasRole(session, userName, adminRoles) ?
                0 : 1);
    }

    @GetMapping("/hasAnyRole")
    @ApiOperation(value = "check whether the user has any of the roles", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "HasAnyRoleRequest", level = AuditLevel.CHECK, operationFormat = "check whether user [%s] has any of administrative roles [%s]")
    public CheckResultEntity hasAnyRole(HttpServletRequest request,
        @RequestParam(name = "username") String userName,
        @RequestParam(name = "adminrole") List<String> adminRoles)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same 0/1 encoding as hasRole, but driven by hasAnyRole, so 0 means the manager reported
        // at least one match.
        return new CheckResultEntity(adminManager.hasAnyRole(session, userName, adminRoles) ?
                0 : 1);
    }

    @GetMapping("/passwordPolicy")
    @ApiOperation(value = "Return password policy", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "ListPasswordPolicyRequest", level = AuditLevel.READ, operationFormat = "read password policy")
    public PwPolicyVo getPasswordPolicy(HttpServletRequest request,
            @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        PwPolicyVo pwPolicyVo = adminManager.passwordPolicy(session);
        // Same revision rule as getAssignedUsers: a revision below 1 clears pwdMinClasses and
        // pwdInHistoryDuration, so an omitted revision yields a policy without those two fields. A
        // null policy is returned as null.
        if (pwPolicyVo != null && revision < 1) {
            pwPolicyVo.setPwdMinClasses(null);
            pwPolicyVo.setPwdInHistoryDuration(null);
        }
        return pwPolicyVo;
    }

    @PutMapping("/passwordPolicy")
    @ApiOperation(value = "Update the password policy", notes = "login is needed")
    @Auditable(field = AuditField.ADMINISTRATION, requestClass = "UpdatePasswordPolicyRequest", level = AuditLevel.UPDATE, operationFormat = "read password policy")
    public PwPolicyVo updatePasswordPolicy(HttpServletRequest request,
        @RequestBody PwPolicyVo pwPolicyVo)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Unlike the role-changing handlers, this one does not call
        // DelegationAdminEnvironment.modify(), and its result is returned without the
        // revision-based stripping applied on reads.
        return adminManager.updatePasswordPolicy(session, pwPolicyVo);
    }
}
