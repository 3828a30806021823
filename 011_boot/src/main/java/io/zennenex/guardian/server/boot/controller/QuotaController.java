/*
 * Serves quota management under /api/v1/quotas by turning request parameters into QuotaVo or
 * QuotaFilterParams values and passing them to QuotaManager, together with the Fortress Session
 * read from the HTTP session. Each write first passes the incoming quota through
 * ServiceQuotaInterpreter, which can expand one request quota into a list. The handler then adds,
 * updates or deletes that list one element at a time. Searches build a filter and return either a
 * plain list or a PagedResult carrying the paging cookie, depending on whether a positive pageSize
 * was given. A delete also removes, through PermManager, the permission the interpreter ties to
 * the deleted quota.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.query.PagedResult;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.resource.ServiceQuotaInterpreter;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePath;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolveValue;
import io.zennenex.guardian.server.boot.util.RestUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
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
@RequestMapping("/api/v1/quotas")
@Api(tags = "quotas", description = "Quota")
public class QuotaController {

    /**
     * Performs the find, add, update, delete and read calls for every handler.
     */
    private QuotaManager quotaManager;

    /**
     * Used only by deleteRelatedPerm to remove the permission tied to a deleted quota.
     */
    private PermManager permManager;

    /**
     * Turns one request QuotaVo into the list of QuotaVo values the manager is called with, and
     * decorates the quota that readQuota looks up.
     */
    private ServiceQuotaInterpreter serviceQuotaInterpreter;

    @Autowired
    public QuotaController(QuotaManager quotaManager, PermManager permManager,
                           ServiceQuotaInterpreter serviceQuotaInterpreter) {
        this.quotaManager = quotaManager;
        this.permManager = permManager;
        this.serviceQuotaInterpreter = serviceQuotaInterpreter;
    }

    @GetMapping
    @ApiOperation(value = "Search quotas", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "ListQuotaRequest", level = AuditLevel.READ,
            operationFormat = "list quotas, filter: component [%s], dataSource [%s], pagingCookie [%s], pageSize [%s], sorting [%s]")
    public Object getQuotas(HttpServletRequest request,
                            @RequestParam(name = "component", required = false) String component,
                            @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                            @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                            @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                            @RequestParam(name="sorting", defaultValue = "false", required = false)
                                Boolean sorting)
            throws GuardianException {
        // The Session is null when the HTTP session has no FORTRESS_SESSION attribute; it is
        // passed on to the manager unchanged.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Any filter argument may be null except pageSize and sorting, which fall back to -1 and
        // false through their defaultValue settings.
        QuotaFilterParams quotaFilterParams = new QuotaFilterParams
                .Builder()
                .component(component)
                .dataSource(dataSource)
                .pagingCookie(pagingCookie)
                .pageSize(pageSize)
                .sorting(sorting)
                .build();
        // The paging cookie is read from quotaFilterParams after this call, so if the manager
        // updates it on the params object, the client receives the updated cookie.
        List<QuotaVo> quotaVos = quotaManager.findQuota(session, quotaFilterParams);
        // The return type is Object because the result's shape depends on pageSize: pageSize=20
        // yields a PagedResult holding the cookie and the page, while the default -1, or 0, yields
        // the bare list.
        if (pageSize > 0) {
            return new PagedResult(quotaFilterParams.getPagingCookie(), quotaVos);
        }
        return quotaVos;
    }


    @PostMapping
    @ApiOperation(value = "Add a new quota", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "CreateQuotaRequest", level = AuditLevel.ADD,
            operationFormat = "add quota [%s]")
    public QuotaVo addQuota(HttpServletRequest request, @RequestBody QuotaVo quotaVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // One request quota can become several quotas, and each is added in turn; an exception
        // from addQuota stops the loop before any later element is added.
        List<QuotaVo> quotaVos = serviceQuotaInterpreter.quotaInterpreter(quotaVo);
        for (QuotaVo quota: quotaVos) {
            quotaManager.addQuota(session, quota);
        }
        // The request body is returned, not the expanded list, so the response mirrors what the
        // client sent.
        return quotaVo;
    }


    @PutMapping
    @ApiOperation(value = "update the quota", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "UpdateQuotaRequest", level = AuditLevel.UPDATE,
            operationFormat = "update quota [%s]")
    public QuotaVo updateQuota(HttpServletRequest request, @RequestBody QuotaVo quotaVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Updates run element by element in the order the interpreter returns them, and an
        // exception skips the remaining elements.
        List<QuotaVo> quotaVos = serviceQuotaInterpreter.quotaInterpreter(quotaVo);
        for (QuotaVo quota: quotaVos) {
            quotaManager.updateQuota(session, quota);
        }
        return quotaVo;
    }

    @DeleteMapping
    @ApiOperation(value = "Delete the quota", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "DeleteQuotaRequest", level = AuditLevel.DELETE,
            operationFormat = "delete quota, component [%s], dataSource [%s], recursive [%s]")
    public void deleteQuota(HttpServletRequest request,
                            @RequestParam("component") String component,
                            @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                            @RequestParam(name = "recursive", defaultValue = "false", required = false)
                                Boolean recursive)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Unlike in the searches, component is required here, while dataSource may be null when
        // omitted; together they form the quota to remove.
        QuotaVo quotaVo = new QuotaVo(component, dataSource);
        List<QuotaVo> quotaVos = serviceQuotaInterpreter.quotaInterpreter(quotaVo);
        for (QuotaVo quota: quotaVos) {
            // recursive defaults to false and is passed unchanged to every delete call.
            quotaManager.deleteQuota(session, quota, recursive);
        }
        // Runs only after every expanded delete has returned, and the related permission is chosen
        // from the unexpanded request quota.
        deleteRelatedPerm(quotaVo);
    }

    /**
     * The ** wildcard lets the data-source part of the path span several segments, which a single
     * path variable would not match.
     */
    @GetMapping(path = "/component/{component}/dataSource/**")
    @ResolvePath
    @ApiOperation(value = "Read details of the quota", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "QuotaInfoRequest", level = AuditLevel.READ,
            operationFormat = "read quota, component [%s], dataSource [%s]")
    public QuotaVo readQuota(HttpServletRequest request,
                             @PathVariable(name = "component") String component,
                             @ResolveValue String resolvedParam)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // RestUtil.splitAndDecode turns the @ResolveValue argument into the data-source list.
        List<String> dataSource = RestUtil.splitAndDecode(resolvedParam);
        // Unlike the write paths, a read does not expand the quota into a list; a single decorated
        // QuotaVo is looked up.
        QuotaVo decorated = serviceQuotaInterpreter.decorateQuota(new QuotaVo(component, dataSource));
        return quotaManager.readQuota(session, decorated);
    }


    @GetMapping("/search")
    @ApiOperation(value = "filter quotas", notes = "login is needed")
    @Auditable(field = AuditField.QUOTA, requestClass = "FilterQuotaRequest", level = AuditLevel.READ,
    operationFormat = "filter quota, filter: component [%s], dataSource [%s], prefix [%s], subString [%s]" +
            "allowEmpty [%s], pagingCookie [%s], pageSize [%s], sorting [%s]")
    public Object findQuotas(HttpServletRequest request,
                             @RequestParam(name = "component", required = false) String component,
                             @RequestParam(name = "dataSource", required = false) List<String> dataSource,
                             @RequestParam(name = "prefix", required = false) String prefix,
                             @RequestParam(name = "substring", required = false) String substring,
                             @RequestParam(name = "subtree", defaultValue = "true", required = false) Boolean subtree,
                             @RequestParam(name = "allowEmpty", defaultValue = "false", required = false)
                                 Boolean allowEmpty,
                             @RequestParam(name = "pagingCookie", required = false) String pagingCookie,
                             @RequestParam(name = "pageSize", defaultValue = "-1", required = false) Integer pageSize,
                             @RequestParam(name="sorting", defaultValue = "false", required = false)
                                 Boolean sorting)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same filter as getQuotas plus prefix, substring, scope and allowEmpty; subtree defaults
        // to true and is turned into a search scope through its string form.
        QuotaFilterParams quotaFilterParams = new QuotaFilterParams
                .Builder()
                .component(component)
                .dataSource(dataSource)
                .prefix(prefix)
                .subString(substring)
                .scope(RestUtil.getSearchScope(subtree.toString()))
                .allowEmpty(allowEmpty)
                .pagingCookie(pagingCookie)
                .pageSize(pageSize)
                .sorting(sorting)
                .build();
        List<QuotaVo> quotaVos = quotaManager.findQuota(session, quotaFilterParams);
        // Same paged-or-list choice as getQuotas, decided by a positive pageSize.
        if (pageSize > 0) {
            return new PagedResult(quotaFilterParams.getPagingCookie(), quotaVos);
        }
        return quotaVos;
    }

    /**
     * If the deleted quota is a queue, there is related resource-level permission.
     * Delete this permission after the queue is deleted.
     *
     * @param quotaVo deleted quotaVo
     */
    private void deleteRelatedPerm(QuotaVo quotaVo) throws GuardianException {
        // A null result means no permission is tied to this quota, and then nothing further is
        // deleted.
        PermissionVo permissionVo = ServiceQuotaInterpreter.getRelatedPermForQueue(quotaVo);
        if (permissionVo != null) {
            permManager.delPermission(null, permissionVo);
        }
    }

}
