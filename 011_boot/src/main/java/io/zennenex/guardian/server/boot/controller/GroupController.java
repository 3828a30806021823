/*
 * Exposes REST endpoints under /api/v1/groups to list, create, read, update and delete groups,
 * manage their owners, assign them to users or groups, and tag them with labels. Every handler
 * reads a Fortress Session from the HTTP session attribute FORTRESS_SESSION and passes it, with
 * the request values, to GroupManager or LabelManager, which do the actual work. The controller
 * only adapts input and output. The read endpoints strip labels and timestamps unless the caller
 * passes revision 1 or more. Deleting a group and adding or removing an owner also call
 * DelegationAdminEnvironment.modify once the manager call returns.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.query.PagedResult;
import io.zennenex.guardian.core.manager.GroupManager;
import io.zennenex.guardian.core.manager.LabelManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.util.DelegationAdminEnvironment;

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
@RequestMapping("/api/v1/groups")
@Api(tags = "groups", description = "Groups")
public class GroupController {

    /**
     * Handles every group operation except the label endpoints, which go through labelManager
     * instead.
     */
    @Autowired
    private GroupManager groupManager;

    /**
     * Used only by the three label endpoints at the end of the class, which look labels up with
     * the principal type GROUP.
     */
    @Autowired
    private LabelManager labelManager;

    /**
     * Builds a PrincFilterParams from the query parameters and returns either a bare list or a
     * PagedResult, which is why the declared return type is Object. Defaults are an empty search
     * value, no paging cookie, pageSize -1, sorting off and revision 0.
     */
    @GetMapping
    @ApiOperation(value = "Return list of groups", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "ListGroupRequest",
            level = AuditLevel.READ,
            operationFormat = "list groups, filter: searchVal [%s], pagingCookie [%s], pageSize [%s], sorting [%s]")

    public Object listGroups(HttpServletRequest request,
                             @RequestParam(name = "searchVal", defaultValue = "", required = false) String searchVal,
                             @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                             @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                             @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting,
                             @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
            throws GuardianException {
        // getSession() creates an HTTP session if none exists. When the attribute is missing, the
        // cast yields null, and that null is what reaches the manager.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        PrincFilterParams filterParams = new PrincFilterParams.Builder()
                .searchVal(searchVal)
                .pagingCookie(pagingCookie)
                .pageSize(pageSize)
                .sorting(sorting)
                .build();
        List<GroupVo> groupVos = groupManager.getAllGroups(session, filterParams);
        // With revision 0, the default, the caller gets a slimmer shape: labels, createTime and
        // modifyTime are nulled on each returned group. The null check covers a manager that
        // returns no list, and an empty list simply skips the loop.
        if (groupVos != null && revision < 1) {
            for (GroupVo groupVo : groupVos) {
                groupVo.setLabels(null);
                groupVo.setCreateTime(null);
                groupVo.setModifyTime(null);
            }
        }
        // The branch follows the requested page size, not the result size. pageSize=20 returns a
        // PagedResult even if fewer groups come back, while the default -1, or 0, returns the
        // plain list with no cookie. The cookie is read from filterParams after getAllGroups has
        // run, so the response carries whatever value the filter holds at that point.
        if (pageSize > 0) {
            return new PagedResult(filterParams.getPagingCookie(), groupVos);
        } else {
            return groupVos;
        }
    }

    @PostMapping
    @ApiOperation(value = "Add a new group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "CreateGroupRequest",
            level = AuditLevel.ADD,
            operationFormat = "add group [%s]")
    public GroupVo addGroup(HttpServletRequest request, @RequestBody GroupVo groupVo)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The client receives whatever GroupVo the manager returns, not the request body echoed
        // back.
        return groupManager.addGroup(session, groupVo);
    }

    /**
     * Applies the same revision rule as listGroups: below 1, labels and timestamps are cleared
     * before returning. A null group is returned unchanged.
     */
    @GetMapping("/{groupname}")
    @ApiOperation(value = "Return the group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "GroupInfoRequest",
            level = AuditLevel.READ,
            operationFormat = "read group [%s]")
    public GroupVo getGroup(HttpServletRequest request,
                            @PathVariable("groupname") String groupName,
                            @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        GroupVo groupVo = groupManager.getGroup(session, groupName);
        if (groupVo != null && revision < 1) {
            groupVo.setLabels(null);
            groupVo.setCreateTime(null);
            groupVo.setModifyTime(null);
        }
        return groupVo;
    }

    @PutMapping("/{groupname}")
    @ApiOperation(value = "Update the group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "UpdateGroupRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "update group [%s] to [%s]")
    public GroupVo updateGroup(HttpServletRequest request,
                               @PathVariable("groupname") String groupName,
                               @RequestBody GroupVo groupVo)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The name in the path overwrites any groupName in the body, so the URL alone decides
        // which group is updated. The body object is changed in place before it is passed on.
        groupVo.setGroupName(groupName);
        return groupManager.updateGroup(session, groupVo);
    }

    @DeleteMapping("/{groupname}")
    @ApiOperation(value = "Delete the group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "DeleteGroupRequest",
            level = AuditLevel.DELETE,
            operationFormat = "delete group [%s]")
    public void deleteGroup(HttpServletRequest request, @PathVariable("groupname") String groupName)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        groupManager.deleteGroup(session, groupName);
        // Runs only after deleteGroup returns normally; if the manager throws GuardianException,
        // this call is skipped. In this controller, only deleteGroup, addOwner and removeOwner
        // make this call.
        DelegationAdminEnvironment.modify();
    }

    @PutMapping("/{groupname}/owner/{username}")
    @ApiOperation(value = "Set the group owner", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "AddGroupOwnerRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "add owner [%s] for group [%s]")
    public void addOwner(HttpServletRequest request,
                         @PathVariable("username") String userName,
                         @PathVariable("groupname") String groupName)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager takes the group first and the user second, the reverse of this method's own
        // parameter order.
        groupManager.addOwner(session, groupName, userName);
        DelegationAdminEnvironment.modify();
    }

    @DeleteMapping("/{groupname}/owner/{username}")
    @ApiOperation(value = "Remove the group owner", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "RemoveGroupOwnerRequest",
            level = AuditLevel.DELETE,
            operationFormat = "remove owner [%s] for group [%s]")
    public void removeOwner(HttpServletRequest request,
                            @PathVariable("username") String userName,
                            @PathVariable("groupname") String groupName)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Uses the same group-then-user argument order and the same trailing modify() call as
        // addOwner.
        groupManager.removeOwner(session, groupName, userName);
        DelegationAdminEnvironment.modify();
    }

    /**
     * inheritance defaults to false and is forwarded unchanged; how it affects the owner lookup is
     * decided by GroupManager.
     */
    @GetMapping("/{groupname}/owners")
    @ApiOperation(value = "Get the group's owners", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "GetOwnersRequest",
            level = AuditLevel.READ,
            operationFormat = "get owners of group [%s], inheritance [%s]")
    public List<UserVo> findOwner(HttpServletRequest request,
                                  @PathVariable("groupname") String groupName,
                                  @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return groupManager.findOwners(session, groupName, inheritance);
    }

    @PutMapping("/{groupname}/assign")
    @ApiOperation(value = "Assign group to user/group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "AssignGroupRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "assign group [%s], entity [%s]")
    public void assign(HttpServletRequest request,
                       @PathVariable("groupname") String groupName,
                       @RequestBody EntityGroupVo entityGroupVo)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The {groupname} path segment is bound but not forwarded. Which group is assigned, and to
        // which entity, comes entirely from the EntityGroupVo body.
        groupManager.assign(session, entityGroupVo);
    }

    @PutMapping("/{groupname}/deassign")
    @ApiOperation(value = "Deassign group from user/group", notes = "login is needed")
    @Auditable(field = AuditField.GROUP,
            requestClass = "DeassignGroupRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "deassign group [%s], entity [%s]")
    public void deassign(HttpServletRequest request,
                         @PathVariable("groupname") String groupName,
                         @RequestBody EntityGroupVo entityGroupVo)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // As in assign, only the body reaches the manager and the path name is not used.
        groupManager.deassign(session, entityGroupVo);
    }

    @GetMapping("/{groupname}/labels")
    @ApiOperation(value = "Get the group labels", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "GetLabelsByPrincipalRequest",
            level = AuditLevel.READ,
            operationFormat = "Get labels for the group [%s]")
    public List<LabelVo> getGroupLabels(HttpServletRequest request,
                                        @PathVariable("groupname") String groupname) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // getLabelByPrincipal takes the principal type as a string, so the enum constant's name is
        // passed. This is the same string form that LabelController forwards from its
        // principalType query parameter.
        return labelManager.getLabelByPrincipal(session, PrincipalType.GROUP.name(), groupname);
    }

    @PostMapping("/{groupname}/labels")
    @ApiOperation(value = "Tag group", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "TagPrincipalRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Tag the group [%s] with label [%s]")
    public void tagGroup(HttpServletRequest request, @PathVariable("groupname") String groupname, @RequestBody LabelVo labelVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Only the label's name is taken from the body, and other LabelVo fields are ignored here.
        // The principal is built from the path name through PrincipalVo.group.
        labelManager.tagPrincipal(session, PrincipalVo.group(groupname), labelVo.getName());
    }

    /**
     * Shares its name with the untagGroup below. Spring tells them apart by their mappings, and
     * this one requires the {label} segment.
     */
    @DeleteMapping("/{groupname}/labels/{label}")
    @ApiOperation(value = "Untag group", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "UntagPrincipalRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Untag the group [%s] from the label [%s]")
    public void untagGroup(HttpServletRequest request, @PathVariable("groupname") String groupname, @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        labelManager.untagPrincipal(session, PrincipalVo.group(groupname), label);
    }

    /**
     * Shares its name with the single-label untag but takes no label parameter and maps to the
     * path without a label segment. It removes every label from the group in one manager call.
     */
    @DeleteMapping("/{groupname}/labels")
    @ApiOperation(value = "Clear all group labels", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "ClearPrincipalLabelsRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Clear all the labels of the group [%s]")
    public void untagGroup(HttpServletRequest request, @PathVariable("groupname") String groupname) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        labelManager.clearPrincipalLabels(session, PrincipalVo.group(groupname));
    }
}
