package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalsVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.query.PagedResult;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePath;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolveValue;
import io.zennenex.guardian.server.boot.entity.request.CheckUserPermRequestEntity;
import io.zennenex.guardian.server.boot.entity.request.MovePermObjRequestEntity;
import io.zennenex.guardian.server.boot.entity.request.RenamePermObjRequestEntity;
import io.zennenex.guardian.server.boot.entity.response.CheckResultEntity;
import io.zennenex.guardian.server.boot.util.RestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.impl.params.PermFilterParams;
import org.apache.directory.fortress.core.model.Session;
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
@RequestMapping("/api/v1/perms")
@Api(tags = "perms", description = "Perm")
public class PermController {
    /**
     * The only collaborator, set once by the constructor.
     */
    private PermManager permManager;

    /**
     * Spring injects the PermManager through this constructor.
     */
    public PermController(PermManager permManager) {
        this.permManager = permManager;
    }

    /**
     * List all permissions.
     * @param request to fetch a session
     * @param component filtered by the component of permission
     * @param dataSource filtered by the dataSource of permission
     * @param subtree filtered by indicator if find down from node data location
     * @param pagingCookie used to generate pagelist
     * @param pageSize specifies number of entries in each page
     * @param sorting filtered by the indicator of sort
     * @return A {@link PermissionVo} entity list contains results
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping
    @ApiOperation(value = "List permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "ListPermRequest",
        level = AuditLevel.READ,
        operationFormat = "list permissions, filter: component [%s], dataSource [%s], subtree [%s], pagingCooke [%s], pageSize [%s], sorting [%s]"
    )
    public Object listPermissions(HttpServletRequest request,
                                  @RequestParam(name = "component", required = false) String component,
                                  @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                  @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                  @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                  @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                  @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        // Because of the defaultValue settings, subtree and pageSize are never null when the
        // parameter is absent, so subtree.toString() and the pageSize comparison below do not
        // unbox null. Subtree true or false is turned into a search scope before it reaches the
        // filter.
        final PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .pagingCookie(pagingCookie)
            .pageSize(pageSize)
            .sorting(sorting)
            .build();
        // getSession() creates an empty HTTP session when the request has none. In that case the
        // attribute is absent and a null Session is handed to the manager. The same lookup is
        // repeated in every endpoint that takes the request.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        List<PermissionVo> permissionVos = permManager.listPermissions(session, params);
        // The response shape depends on pageSize. A value of 0 or the default -1 returns the bare
        // list, and a positive value returns a PagedResult. The cookie is read from params after
        // the manager call, not from the request parameter, so the response carries whatever
        // params holds once listPermissions has returned.
        if (pageSize > 0) {
            return new PagedResult(params.getPagingCookie(), permissionVos);
        }
        // Returned when pageSize is 0 or negative, -1 being the default.
        return permissionVos;
    }

    /**
     * Add a new permission.
     * @param request to fetch a session
     * @param permissionVo	contains fields of the entity to set up
     * @return An {@link PermissionVo} contains detailed Schema information describing the properties of this permission.
     * @throws GuardianException Exception can be thrown
     */
    @PostMapping
    @ApiOperation(value = "Add a new permission", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "CreatePermRequest",
        level = AuditLevel.ADD,
        operationFormat = "add permission [%s]")
    public PermissionVo addPermission(HttpServletRequest request,
                                      @RequestBody PermissionVo permissionVo)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The returned PermissionVo is the manager's result, not the request body echoed back.
        return permManager.addPermission(session, permissionVo);
    }

    /**
     * Delete permission.
     * @param request to fetch a session
     * @param component delete objet filtered by the field
     * @param dataSource delete objet filtered by the field
     * @param action delete objet filtered by the field
     * @throws GuardianException Exception can be thrown
     */
    @DeleteMapping
    @ApiOperation(value = "Remove a permission", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "DeletePermRequest",
        level = AuditLevel.DELETE,
        operationFormat = "delete permission component = [%s], dataSource = [%s], action = [%s]"
    )
    public void deletePermission(HttpServletRequest request,
                                 @RequestParam("component") String component,
                                 @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                 @RequestParam(name = "action", required = false) String action)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Only component is required, so Spring rejects a request without it before this method
        // runs. dataSource and action may be null and are passed into the PermissionVo as null.
        permManager.delPermission(session, new PermissionVo(component, dataSource, action));
    }

    /**
     * check whether the user has all of specified permissions.
     * @param checkUserPermRequestEntity
     *            the request body of this request
     * @return result code indicates the result
     * @throws GuardianException
     *             Exception can be thrown
     */
    @PutMapping("/check")
    @ApiOperation(value = "check whether user has all of specified permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "CheckPermRequest",
        level = AuditLevel.CHECK,
        operationFormat = "check whether user has all of specified permission: [%s]"
    )
    public CheckResultEntity check(@RequestBody CheckUserPermRequestEntity checkUserPermRequestEntity)
        throws GuardianException {
        // Result code 0 means the named user holds every listed permission, and 1 means at least
        // one is missing. This endpoint does not read the HTTP session; the user checked is the
        // one named in the request body.
        return new CheckResultEntity(permManager.checkAccess(
            checkUserPermRequestEntity.getUsername(), checkUserPermRequestEntity.getPermissions()) ? 0 : 1);
    }

    /**
     * check whether the user has any of specified permissions.
     * @param checkUserPermRequestEntity
     *            the request body of this request
     * @return result code indicates the result
     * @throws GuardianException
     *             Exception can be thrown
     */
    @PutMapping("/checkAny")
    @ApiOperation(value = "check whether user has any of specified permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "CheckAnyUserPermRequest",
        level = AuditLevel.CHECK,
        operationFormat = "check whether user has any of specified permissions [%s] "
    )
    public CheckResultEntity checkAny(@RequestBody CheckUserPermRequestEntity checkUserPermRequestEntity)
        throws GuardianException {
        // Same codes as check, but 0 here means the user holds at least one of the listed
        // permissions. An empty list gives whatever checkAnyAccess returns for it, mapped to 0 or
        // 1 the same way.
        return new CheckResultEntity(
            permManager.checkAnyAccess(checkUserPermRequestEntity.getUsername(),
                checkUserPermRequestEntity.getPermissions()) ? 0 : 1);
    }

    /**
     * search permission with exact permObj.
     * @param request
     *            to fetch a session
     * @param component
     *            filtered by the component of permission
     * @param resolvedParam
     *            filtered by the dataSource of permission, can be decoded
     * @param action
     *            filtered by the action of permission
     * @param prefix
     *            filtered by the prefix of permission
     * @param substring
     *            filtered by substring of permission
     * @param subtree
     *            filtered by indicator if find down from node data location
     * @param pagingCookie
     *            used to generate pagelist
     * @param pageSize
     *            specifies number of entries in each page
     * @param sorting
     *            sort according to the permObj
     * @return A {@link PermissionVo} entity contains the result
     * @throws GuardianException
     *             Exception can be thrown
     */
    @GetMapping("/component/{component}/dataSource/**")
    @ResolvePath
    @ApiOperation(value = "search permissions with exact permObj", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "SearchPermRequest",
        level = AuditLevel.READ,
        operationFormat = "search PermObj, filter: component [%s], dataSource [%s], action [%s], prefix [%s]"
            + "substring [%s], subtree [%s], pagingCooke [%s], pageSize [%s], sorting [%s]"
    )
    public Object searchPermissions(HttpServletRequest request,
                                    @PathVariable("component") String component,
                                    @ResolveValue String resolvedParam,
                                    @RequestParam(name = "action", required = false) String action,
                                    @RequestParam(name = "prefix", required = false) String prefix,
                                    @RequestParam(name = "substring", required = false) String substring,
                                    @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                    @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                    @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                    @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        List<String> dataSource = RestUtil.splitAndDecode(resolvedParam);
        // An empty or null action runs a filtered, pageable search. A non-empty action instead
        // looks up the one permission named by component, dataSource and action, and prefix,
        // substring, subtree, paging and sorting are then ignored. In this branch the action
        // passed to the builder is always null or empty.
        if (StringUtils.isEmpty(action)) {
            // The action set here is always empty or null, because non-empty actions take the else
            // branch.
            PermFilterParams params = new PermFilterParams.Builder()
                .component(component)
                .dataSource(dataSource)
                .action(action)
                .prefix(prefix)
                .subString(substring)
                .scope(RestUtil.getSearchScope(subtree.toString()))
                .pagingCookie(pagingCookie)
                .pageSize(pageSize)
                .sorting(sorting)
                .build();
            List<EntityPermissionVo> entityPermissionVos = permManager.searchPermission(session, params);
            // The same pageSize rule as listPermissions applies. The cookie returned is the one
            // left in params after searchPermission.
            if (pageSize > 0) {
                return new PagedResult(params.getPagingCookie(), entityPermissionVos);
            }
            // Returned without a paging cookie when pageSize is 0 or negative.
            return entityPermissionVos;
        } else {
            // The exact lookup's result is returned as is and is never wrapped in a PagedResult,
            // whatever pageSize says.
            PermissionVo permissionVo = new PermissionVo(component, dataSource, action);
            return permManager.findPermission(session, permissionVo);
        }
    }

    /**
     * filter permissions according to user, role or group which have special privilege.
     * @param request to fetch a session
     * @param userName filter permission by the special user.
     * @param groupName filter permission by the special group.
     * @param roleName filter permission by the special role.
     * @param component filtered by the component of permission.
     * @param dataSource filtered by the dataSource of permission.
     * @param prefix filtered by the prefix of permission.
     * @param substring filtered by the substring of permission.
     * @param subtree filtered by indicator if find down from node data location.
     * @param pagingCookie used to generate pagelist.
     * @param pageSize specifies number of entries in each page.
     * @param sorting sort according to the permObj.
     * @return A {@link Object} entity list contains the result.
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/search")
    @ApiOperation(value = "filter permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "FilterPermRequest",
        level = AuditLevel.READ,
        operationFormat = "filter permissions, user: [%s], role: [%s], group: [%s], filter: component [%s], "
            + "dataSource [%s], prefix [%s], substring [%s], subtree [%s], pagingCooke [%s], pageSize [%s], sorting [%s]"
    )
    public Object filterPermissions(HttpServletRequest request,
                                    @RequestParam(name = "user", required = false) String userName,
                                    @RequestParam(name = "group", required = false) String groupName,
                                    @RequestParam(name = "role", required = false) String roleName,
                                    @RequestParam(name = "component", required = false) String component,
                                    @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                    @RequestParam(name = "prefix", required = false) String prefix,
                                    @RequestParam(name = "substring", required = false) String substring,
                                    @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                    @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                    @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                    @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Neither action nor inheritance is set for this filter. Any combination of user, role and
        // group may be null and is passed through unchanged.
        PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .prefix(prefix)
            .subString(substring)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .pagingCookie(pagingCookie)
            .pageSize(pageSize)
            .sorting(sorting)
            .build();
        // The manager takes the role name before the group name, while this method declares group
        // before role. Keep the arguments in this order when editing, or the two filters swap.
        List<EntityPermissionVo> entityPermissionVos = permManager.filterPermissions(session, userName, roleName, groupName,
            params);
        // A positive pageSize wraps the result together with the cookie left in params by
        // filterPermissions.
        if (pageSize > 0) {
            return new PagedResult(params.getPagingCookie(), entityPermissionVos);
        }
        return entityPermissionVos;
    }

    /**
     * search PermObjs according to dataSource.
     * @param request to fetch a session
     * @param component filtered by the component of PermObjs
     * @param dataSource filtered by the dataSource of PermObjs
     * @param prefix filtered by the prefix of PermObjs
     * @param substring filtered by the substring of PermObjs
     * @param subtree filtered by indicator if find down from node data location
     * @param pagingCookie used to generate pagelist
     * @param pageSize specifies number of entries in each page
     * @param sorting filtered by the indicator of sort
     * @return A {@link PermObjVo} entity list contains the result
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/search/dataSources")
    @ApiOperation(value = "filter permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "SearchPermObjRequest",
        level = AuditLevel.READ,
        operationFormat = "search PermObj, filter: component [%s], dataSource [%s], prefix [%s], substring [%s], "
            + "subtree [%s], pagingCooke [%s], pageSize [%s], sorting [%s]"
    )
    public Object filterPermObjs(HttpServletRequest request,
                                 @RequestParam(name = "component", required = false) String component,
                                 @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                 @RequestParam(name = "prefix", required = false) String prefix,
                                 @RequestParam(name = "substring", required = false) String substring,
                                 @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                 @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                 @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                 @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same filter fields as filterPermissions, but the result lists permission objects rather
        // than grants.
        PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .prefix(prefix)
            .subString(substring)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .pagingCookie(pagingCookie)
            .pageSize(pageSize)
            .sorting(sorting)
            .build();
        List<PermObjVo> permObjVos = permManager.filterPermObjs(session, params);
        // A positive pageSize wraps the result together with the cookie left in params by
        // filterPermObjs.
        if (pageSize > 0) {
            return new PagedResult(params.getPagingCookie(), permObjVos);
        }
        return permObjVos;
    }

    /**
     * find all user permissions which are directly granted or via roles that are assigned to user.
     * @param request to fetch a session
     * @param userName filter permission by the specified user
     * @param component filtered by the component of permission
     * @param dataSource filtered by the dataSource of permission
     * @param action filtered by the action of permission
     * @param prefix filtered by the prefix of permission
     * @param substring filtered by the substring of permission
     * @param subtree filtered by indicator if find down from node data location
     * @param inheritance filtered by the boolean indicator if obtain the inheritance
     * @param pagingCookie used to generate pagelist
     * @param pageSize specifies number of entries in each page
     * @param sorting filtered by the indicator of sort
     * @return A {@link Object} entity list contains the result
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/user/{username}")
    @ApiOperation(value = "find user permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "UserPermRequest",
        level = AuditLevel.READ,
        operationFormat = "read permissions of user [%s], filter: component [%s], dataSource [%s], "
            + "action [%s], prefix [%s], substring [%s], subtree [%s], inheritance [%s], pagingCooke [%s], "
            + "pageSize [%s], sorting [%s]"
    )
    public Object findUserPermissions(HttpServletRequest request,
                                      @PathVariable("username") String userName,
                                      @RequestParam(name = "component", required = false) String component,
                                      @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                      @RequestParam(name = "action", required = false) String action,
                                      @RequestParam(name = "prefix", required = false) String prefix,
                                      @RequestParam(name = "substring", required = false) String substring,
                                      @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                      @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance,
                                      @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                      @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                      @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Inheritance is passed through, but unlike findGroupPermissions it does not change the
        // response shape: paging depends on pageSize alone.
        PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .action(action)
            .prefix(prefix)
            .subString(substring)
            .inheritance(inheritance)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .pageSize(pageSize)
            .pagingCookie(pagingCookie)
            .sorting(sorting)
            .build();
        List<PermissionVo> permissionVoList = permManager.userPermissions(session, userName, params);
        // A positive pageSize gives a PagedResult with the cookie from params after the call,
        // whether or not inheritance is set.
        if (pageSize > 0) {
            return new PagedResult(params.getPagingCookie(), permissionVoList);
        }
        return permissionVoList;
    }

    /**
     * find authorized child data source nodes of the data source .
     *
     * @param request                    to fetch a session
     * @param userName                   filter dataSource by the specified user
     * @param component                  filter dataSource by the component of permission
     * @param dataSource                 filter dataSource by the dataSource of permission
     * @param action                     filter dataSource by the action of permission
     * @param substring                  filter dataSource by the substring of permission
     * @param inheritance                filter dataSource by the boolean indicator if obtain the inheritance
     * @param sorting                    filter dataSource by the indicator of sort
     * @return A {@link String} List contains the authorized nodes of the dataSource
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/dataNodes/user/{username}")
    @ApiOperation(value = "read user's authorized child nodes of data source", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
            requestClass = "UserAuthorizedDataNodesRequest",
            level = AuditLevel.READ,
            operationFormat = "read authorized child data source nodes of user [%s], filter: component [%s], dataSource [%s], "
                    + "action [%s], substring [%s], inheritance [%s], sorting [%s]"
    )
    public List<String> findUserDatasource(HttpServletRequest request,
                                           @PathVariable("username") String userName,
                                           @RequestParam(name = "component", required = false) String component,
                                           @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                           @RequestParam(name = "action", required = false) String action,
                                           @RequestParam(name = "substring", required = false) String substring,
                                           @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance,
                                           @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // No scope, prefix, paging cookie or page size is set, so the builder's own defaults apply
        // to them. This endpoint always returns a plain list of node strings and never a
        // PagedResult.
        PermFilterParams params = new PermFilterParams.Builder()
                .component(component)
                .dataSource(dataSource)
                .action(action)
                .subString(substring)
                .inheritance(inheritance)
                .sorting(sorting)
                .build();
        // The user named in the path is queried with the caller's session, which may differ from
        // that user.
        return permManager.userAuthorizedDataNodes(session, userName, params);
    }

    /**
     * find all group permissions which are assigned to the group specified.
     * @param request to fetch a session
     * @param groupName filter permission by the specified group
     * @param component filtered by the component of permission
     * @param dataSource filtered by the dataSource of permission
     * @param action filtered by the action of permission
     * @param prefix filtered by the prefix of permission
     * @param substring filtered by the substring of permission
     * @param subtree filtered by indicator if find down from node data location
     * @param inheritance filtered by the boolean indicator if obtain the inheritance
     * @param pagingCookie used to generate pagelist
     * @param pageSize specifies number of entries in each page
     * @param sorting filtered by the indicator of sort
     * @return A {@link Object} entity list contains the result
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/group/{groupname}")
    @ApiOperation(value = "find group permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "GroupPermRequest",
        level = AuditLevel.READ,
        operationFormat = "read permissions of group [%s], filter: component [%s], dataSource [%s], action [%s], prefix [%s]"
            + "substring [%s], subtree [%s], inheritance [%s], pagingCooke [%s], pageSize [%s], sorting [%s]"
    )
    public Object findGroupPermissions(HttpServletRequest request,
                                       @PathVariable("groupname") String groupname,
                                       @RequestParam(name = "component", required = false) String component,
                                       @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                       @RequestParam(name = "action", required = false) String action,
                                       @RequestParam(name = "prefix", required = false) String prefix,
                                       @RequestParam(name = "substring", required = false) String substring,
                                       @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                       @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance,
                                       @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                       @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                       @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Built like the user and role filters, but the result is wrapped differently below.
        PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .action(action)
            .prefix(prefix)
            .subString(substring)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .inheritance(inheritance)
            .pageSize(pageSize)
            .pagingCookie(pagingCookie)
            .sorting(sorting)
            .build();
        List<PermissionVo> permissionVoList = permManager.groupPermissions(session, groupname, params);
        // Unlike the user and role endpoints, an inheritance query is never wrapped in a
        // PagedResult, even when pageSize is positive. For example, pageSize=10&inheritance=true
        // returns a plain list with no paging cookie. Only inheritance=false with pageSize > 0
        // reaches the PagedResult below.
        if (inheritance || pageSize <= 0) {
            return permissionVoList;
        }
        return new PagedResult(params.getPagingCookie(), permissionVoList);
    }

    /**
     * find all role permissions which are assigned to the role specified.
     * @param request to fetch a session
     * @param roleName filter permission by the specified role
     * @param component filtered by the component of permission
     * @param dataSource filtered by the dataSource of permission
     * @param action filtered by the action of permission
     * @param prefix filtered by the prefix of permission
     * @param substring filtered by the substring of permission
     * @param subtree filtered by indicator if find down from node data location
     * @param inheritance filtered by the boolean indicator if obtain the inheritance
     * @param pagingCookie used to generate pagelist
     * @param pageSize specifies number of entries in each page
     * @param sorting filtered by the indicator of sort
     * @return	A {@link Object} entity list contains the result
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/role/{rolename}")
    @ApiOperation(value = "find role permissions", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "RolePermRequest",
        level = AuditLevel.READ,
        operationFormat = "read permissions of role [%s], filter: component [%s], dataSource [%s], action [%s], "
            + "prefix [%s], substring [%s], subtree [%s], inheritance [%s], pagingCooke [%s], pageSize [%s], "
            + "sorting = [%s]"
    )
    public Object findRolePermissions(HttpServletRequest request,
                                      @PathVariable("rolename") String roleName,
                                      @RequestParam(name = "component", required = false) String component,
                                      @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                                      @RequestParam(name = "action", required = false) String action,
                                      @RequestParam(name = "prefix", required = false) String prefix,
                                      @RequestParam(name = "substring",required = false) String substring,
                                      @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                                      @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance,
                                      @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                                      @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                                      @RequestParam(name = "sorting", defaultValue = "false", required = false) Boolean sorting)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same filter as findGroupPermissions. Only the handling of the result differs.
        final PermFilterParams params = new PermFilterParams.Builder()
            .component(component)
            .dataSource(dataSource)
            .action(action)
            .prefix(prefix)
            .subString(substring)
            .scope(RestUtil.getSearchScope(subtree.toString()))
            .inheritance(inheritance)
            .pageSize(pageSize)
            .pagingCookie(pagingCookie)
            .sorting(sorting)
            .build();
        List<PermissionVo> permissionVoList = permManager.rolePermissions(session, roleName, params);
        // Paged whenever pageSize > 0, even with inheritance=true, which is not how
        // findGroupPermissions behaves.
        if (pageSize > 0) {
            return new PagedResult(params.getPagingCookie(), permissionVoList);
        }
        return permissionVoList;
    }

    /**
     * grant privileges to the principal.
     * @param request to fetch a session
     * @param entityPermissionVo
     *            contains fields of the principal to set up, the principal is the principal to gain special privileges,
     *            the user to gain privilege is granted by user ,group or role
     */
    @PutMapping("/grant")
    @ApiOperation(value = "grant permission to principal", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "GrantPermRequest",
        level = AuditLevel.UPDATE,
        operationFormat = "grant permission, entity [%s]")
    public void grantPermission(HttpServletRequest request, @RequestBody EntityPermissionVo entityPermissionVo)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // No result is returned. The call either completes or throws GuardianException.
        permManager.grant(session, entityPermissionVo);
    }

    /**
     * revoke permissions from the principal.
     * @param request to fetch a session
     * @param   entityPermissionVo
     *            contains fields of the principal to set up, the principal is the principal whose privileges are revoked,
     *            the user whose privileges are revoked is granted by user ,group or role
     */
    @PutMapping("/revoke")
    @ApiOperation(value = "revoke permission from principal", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "RevokePermRequest",
        level = AuditLevel.UPDATE,
        operationFormat = "revoke permission, entity [%s]")
    public void revokePermission(HttpServletRequest request, @RequestBody EntityPermissionVo entityPermissionVo)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Like grant, success is signalled only by the absence of a GuardianException.
        permManager.revoke(session, entityPermissionVo);
    }

    /**
     * search all principals to which a permission is granted.
     * @param request to fetch a session
     * @param component filter principals by the component of permission
     * @param dataSource filter principals by the dataSource of permission
     * @param action the action for filtering the last component of objectName of permissions,
     * @param inheritance filter principals by the boolean indicator if obtain the inheritance
     * @return A {@link PrincipalsVo} entity contains the search result
     * @throws GuardianException Exception can be thrown
     */
    @GetMapping("/searchPrincipals")
    @ApiOperation("search all principals to which a permission is granted")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "SearchAuthorizedPrincipalsRequest",
        level = AuditLevel.READ,
        operationFormat = "search authorized principals, filter: component [%s], dataSource [%s], action [%s], inheritance [%s]"
    )
    public PrincipalsVo searchPrincipals(HttpServletRequest request,
                                         @RequestParam("component") String component,
                                         @RequestParam("dataSource") List<String> dataSource,
                                         @RequestParam("action") String action,
                                         @RequestParam(name = "inheritance", defaultValue = "false", required = false) Boolean inheritance)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // component, dataSource and action are all required, so a request missing any of them is
        // rejected by Spring before this line runs. Inheritance defaults to false.
        return permManager.searchAuthorizedPrincipals(session, component, dataSource, action, inheritance);
    }

    /**
     * move permission object.
     * @param request to fetch a session
     * @param   movePermObjRequestEntity
     *            contains fields of the request to set up, the request is used to
     *            move PermObjVo to the parent whose information is specified by
     *            ParentPermObjVo
     * @return PermObjVo entity contains information of the permObj after the action
     * @throws GuardianException Exception can be thrown
     */
    @PostMapping("/move")
    @ApiOperation(value = "move permission object", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "MovePermObjRequest",
        level = AuditLevel.UPDATE,
        operationFormat = "move PermObj [%s]")
    public PermObjVo movePermObj(HttpServletRequest request,
                                 @RequestBody MovePermObjRequestEntity movePermObjRequestEntity)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The object and its new parent both come from the request body. The returned PermObjVo is
        // the one the manager produces after the move.
        return permManager.movePermObj(session, movePermObjRequestEntity.getPermObjVo(),
            movePermObjRequestEntity.getParentPermObj());
    }

    /**
     * rename permission object.
     * @param request to fetch a session
     * @param renamePermObjRequestEntity
     *            contains fields of the request to set up, includes the PermObjVo to
     *            be renamed and the PermObjVo after the rename operation
     * @return PermObjVo entity contains information of the permObj after the action
     * @throws GuardianException Exception can be thrown
     */
    @PostMapping("/rename")
    @ApiOperation(value = "rename permission object", notes = "login is needed")
    @Auditable(field = AuditField.PERMISSION,
        requestClass = "RenamePermObjRequest",
        level = AuditLevel.UPDATE,
        operationFormat = "rename PermObj [%s]")
    public PermObjVo renamePermObj(HttpServletRequest request,
                                   @RequestBody RenamePermObjRequestEntity renamePermObjRequestEntity)
        throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The old and new PermObjVo both come from the body. The manager's result, not the
        // request's new value, is returned.
        return permManager.renamePermObj(session, renamePermObjRequestEntity.getOldPermObjVo(),
            renamePermObjRequestEntity.getNewPermObjVo());
    }
}
