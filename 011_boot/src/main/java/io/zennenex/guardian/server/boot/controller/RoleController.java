/*
 * Exposes REST endpoints under /api/v1/roles for listing, creating, reading, updating and deleting
 * roles, assigning them to entities, and managing their labels. Each handler reads the Fortress
 * Session from the FORTRESS_SESSION attribute of the HTTP session and passes it on; role work goes
 * to RoleManager and label work to LabelManager. The list and single-role reads trim labels and
 * timestamps when revision is below 1. Listing also switches its response shape on pageSize,
 * returning a paged wrapper that carries a paging cookie when paging is requested.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.query.PagedResult;
import io.zennenex.guardian.core.manager.LabelManager;
import io.zennenex.guardian.core.manager.RoleManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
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
@RequestMapping("/api/v1/roles")
@Api(tags = "roles", description = "Roles")
public class RoleController {

    /**
     * Injected by field, unlike the constructor injection used in the resource controller, so this
     * class cannot be built with its collaborators outside a Spring context.
     */
    @Autowired
    private RoleManager roleManager;

    @Autowired
    private LabelManager labelManager;

    @GetMapping()
    @ApiOperation(value = "Return list of roles", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "ListRoleRequest", level = AuditLevel.READ, operationFormat = "list roles, " +
            "filter: searchVal [%s], pagingCookie [%s], pageSize [%s], sorting [%s]")
    public Object getRoles(HttpServletRequest request,
                           @RequestParam(name = "searchVal", defaultValue = "", required = false) String searchVal,
                           @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                           @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                           @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting,
                           @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision) throws GuardianException {
        // A missing Fortress session yields null here, and that null goes to the manager
        // unchanged.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // All four filter values are packed into one object; pageSize defaults to -1 and sorting
        // to false when omitted.
        PrincFilterParams filterParams = new PrincFilterParams.Builder().searchVal(searchVal).pagingCookie(pagingCookie)
                .pageSize(pageSize).sorting(sorting).build();
        // The filter object is passed in and read again below, so its paging cookie must be read
        // only after this call.
        List<RoleVo> roleVos = roleManager.getAllRoles(session, filterParams);

        // display details according to revision
        if (roleVos != null && revision < 1) {
            // With the default revision 0, labels, create time and modify time are nulled on each
            // role before it is returned; revision 1 or higher keeps them.
            for (RoleVo roleVo : roleVos) {
                roleVo.setLabels(null);
                roleVo.setCreateTime(null);
                roleVo.setModifyTime(null);
            }
        }

        // The return type is Object because the shape varies: with the default pageSize -1 the
        // bare list is returned, while pageSize 20 returns a PagedResult pairing the cookie read
        // from filterParams after the query with the roles.
        if (pageSize > 0) {
            return new PagedResult(filterParams.getPagingCookie(), roleVos);
        } else {
            return roleVos;
        }
    }

    @PostMapping()
    @ApiOperation(value = "Add a new role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "CreateRoleRequest", level = AuditLevel.ADD, operationFormat = "add role [%s]")
    public RoleVo addRole(HttpServletRequest request, @RequestBody RoleVo roleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The body is passed through and the manager's returned role, not the request body, is
        // sent back.
        return roleManager.addRole(session, roleVo);
    }

    @GetMapping("/{rolename}")
    @ApiOperation(value = "Return the role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "RoleInfoRequest", level = AuditLevel.READ, operationFormat = "read role [%s]")
    public RoleVo getRole(HttpServletRequest request, @PathVariable("rolename") String roleName,
                          @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The role may come back null, which is why the trimming below checks for it first.
        RoleVo roleVo = roleManager.getRole(session, roleName);

        // display details according to revision
        if (roleVo != null && revision < 1) {
            // Same revision rule as the list endpoint: below 1 the labels and timestamps are
            // cleared.
            roleVo.setLabels(null);
            roleVo.setCreateTime(null);
            roleVo.setModifyTime(null);
        }
        return roleVo;
    }

    @PutMapping("/{rolename}")
    @ApiOperation(value = "Update the role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "UpdateRoleRequest", level = AuditLevel.UPDATE, operationFormat = "update role [%s] to [%s]")
    public RoleVo updateRole(HttpServletRequest request,
                             @PathVariable("rolename") String roleName,
                             @RequestBody RoleVo roleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The path name overwrites any roleName in the body, so the URL always decides which role
        // is updated.
        roleVo.setRoleName(roleName);
        return roleManager.updateRole(session, roleVo);
    }

    @DeleteMapping("/{rolename}")
    @ApiOperation(value = "Delete the role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "DeleteRoleRequest", level = AuditLevel.DELETE, operationFormat = "delete role [%s]")
    public void deleteRole(HttpServletRequest request,
                           @PathVariable("rolename") String roleName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Nothing is returned; a failure surfaces only as a GuardianException from the manager.
        roleManager.deleteRole(session, roleName);
    }

    @PutMapping("/{rolename}/assign")
    @ApiOperation(value = "Assign role to user/group/role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "AssignRoleRequest", level = AuditLevel.UPDATE, operationFormat = "assign role [%s], entity [%s]")
    public void assign(HttpServletRequest request,
                       @PathVariable("rolename") String roleName,
                       @RequestBody EntityRoleVo entityRoleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Only the body is handed to the manager, which decides the target entity from it.
        roleManager.assign(session, entityRoleVo);
    }

    @PutMapping("/{rolename}/deassign")
    @ApiOperation(value = "Deassign role from user/group/role", notes = "login is needed")
    @Auditable(field = AuditField.ROLE, requestClass = "DeassignRoleRequest", level = AuditLevel.UPDATE, operationFormat = "deassign role [%s], entity [%s]")
    public void deassign(HttpServletRequest request,
                         @PathVariable("rolename") String roleName,
                         @RequestBody EntityRoleVo entityRoleVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Mirrors assign: the same body shape goes to the manager's deassign call.
        roleManager.deassign(session, entityRoleVo);
    }

    @GetMapping("/{rolename}/labels")
    @ApiOperation(value = "Get the role labels", notes = "login is needed")
    @Auditable(field = AuditField.LABEL, requestClass = "GetLabelsByPrincipalRequest", level = AuditLevel.READ, operationFormat = "Get labels for the role [%s]")
    public List<LabelVo> getRoleLabels(HttpServletRequest request,
                                       @PathVariable("rolename") String rolename) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The principal type is sent as the enum constant's name string, so the label manager
        // receives "ROLE" here.
        return labelManager.getLabelByPrincipal(session, PrincipalType.ROLE.name(), rolename);
    }

    @PostMapping("/{rolename}/labels")
    @ApiOperation(value = "Tag role", notes = "login is needed")
    @Auditable(field = AuditField.LABEL, requestClass = "TagPrincipalRequest", level = AuditLevel.UPDATE, operationFormat = "Tag the role [%s] with label [%s]")
    public void tagRole(HttpServletRequest request,
                        @PathVariable("rolename") String rolename,
                        @RequestBody LabelVo labelVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Only the label name is taken from the body; any other LabelVo fields are ignored.
        labelManager.tagPrincipal(session, PrincipalVo.role(rolename), labelVo.getName());
    }

    @DeleteMapping("/{rolename}/labels/{label}")
    @ApiOperation(value = "Untag role", notes = "login is needed")
    @Auditable(field = AuditField.LABEL, requestClass = "UntagPrincipalRequest", level = AuditLevel.UPDATE, operationFormat = "Untag the role [%s] from the label [%s]")
    public void untagRole(HttpServletRequest request,
                          @PathVariable("rolename") String rolename,
                          @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Removes a single label named in the path; the clear-all variant below shares this method
        // name but differs in parameters and mapping.
        labelManager.untagPrincipal(session, PrincipalVo.role(rolename), label);
    }

    @DeleteMapping("/{rolename}/labels")
    @ApiOperation(value = "Clear all role labels", notes = "login is needed")
    @Auditable(field = AuditField.LABEL, requestClass = "ClearPrincipalLabelsRequest", level = AuditLevel.UPDATE, operationFormat = "Clear all the labels of the role [%s]")
    public void untagRole(HttpServletRequest request,
                          @PathVariable("rolename") String rolename) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Removes every label of the role in one manager call, with no label name involved.
        labelManager.clearPrincipalLabels(session, PrincipalVo.role(rolename));
    }

}
