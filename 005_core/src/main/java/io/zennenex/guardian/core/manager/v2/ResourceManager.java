/*
 * Checks permission for, then performs, deletions, renames and reads of resource hierarchies. Each
 * public method first checks the session. Writes need the named operation grant or hierarchy admin
 * rights, or global admin when a whole service is deleted. Reads also pass when
 * allowReadEverything is set. Every write runs in the same order: the resource DAO first, then
 * eviction from the process-wide ResourceCache singleton, then a sign recorded with
 * ResourceChangeKeeper. Deleting a whole service also removes every policy that has a statement on
 * that service.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.query.params.ResourceFilterParams;
import io.zennenex.guardian.common.model.rest.RenameNodeRequestVo;
import io.zennenex.guardian.common.model.v2.NodeVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.ResourceChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.cache.ResourceCache;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.model.abac.Service;
import io.zennenex.guardian.persistence.model.abac.Statement;
import io.zennenex.guardian.utils.search.SPSearchFilterParams;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("resourceManagerV2")
public class ResourceManager {
    /**
     * Read once at construction; when true, the read methods skip both session checks, so any
     * caller may read.
     */
    private boolean allowReadEverything;

    private ResourceChangeKeeper resourceChangeKeeper;
    /**
     * Shared singleton obtained directly rather than injected, so evictions made here affect every
     * other user of ResourceCache.getInstance().
     */
    private ResourceCache resourceCache = ResourceCache.getInstance();
    private IResourceServiceDao resourceServiceDao;
    private IPolicyDao policyDao;
    private IResourceDao resourceDao;

    public ResourceManager(Environment env,
                           IResourceServiceDao resourceServiceDao,
                           IResourceDao resourceDao,
                           IPolicyDao policyDao,
                           ResourceChangeKeeper resourceChangeKeeper) {
        this.resourceServiceDao = resourceServiceDao;
        this.resourceDao = resourceDao;
        this.policyDao = policyDao;
        this.resourceChangeKeeper = resourceChangeKeeper;

        // Falls back to the GuardianVars default when the property is unset; later changes to the
        // property are not picked up by this instance.
        allowReadEverything = env.getProperty(
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class,
                Boolean.valueOf(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal));
    }

    @SelfDefinedAuth
    public void deleteResource(SessionVo sessionVo, ResourceVo resourceVo, boolean includeDescendants) throws GuardianException {
        // Either the global deleteResource grant or hierarchy admin on resourceVo is enough; 403
        // is raised only when both checks fail.
        if (!AuthUtil.checkAuthorized(sessionVo, "deleteResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)){
            throw new GuardianException(403, "deleteResource");
        }
        resourceDao.deleteResource(resourceVo, includeDescendants);
        // Cache eviction mirrors the DAO call: a subtree eviction when descendants were deleted, a
        // single-entry eviction otherwise.
        if (includeDescendants) {
            resourceCache.removeWithSubtree(resourceVo.getServiceName(), resourceVo.getDataSource());
        } else {
            resourceCache.remove(resourceVo.getServiceName(), resourceVo.getDataSource());
        }
        // Recorded last, after store and cache have changed, carrying the same includeDescendants
        // flag.
        resourceChangeKeeper.addInvalidateSign(resourceVo, includeDescendants);
    }

    @SelfDefinedAuth
    public void deleteServiceResource(SessionVo sessionVo, String serviceName) throws GuardianException {
        // Runs before the authorization check, so the name is validated whatever the session
        // holds.
        Assert.assertLegal(serviceName);
        // The fallback here is global admin for the service rather than hierarchy admin, because
        // the whole service is removed.
        if (!AuthUtil.checkAuthorized(sessionVo, "deleteResource") && !AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
            throw new GuardianException(403, "deleteResource");
        }
        deleteServiceResourceInternal(serviceName);
    }

    @SelfDefinedAuth
    public void renameNode(SessionVo sessionVo, RenameNodeRequestVo renameNodeVo) throws GuardianException {
        Assert.assertLegal(renameNodeVo);
        if (!AuthUtil.checkAuthorized(sessionVo, "updateResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, renameNodeVo.getOldResourceVo())) {
            throw new GuardianException(403, "updateResource");
        }

        resourceDao.renameNode(renameNodeVo);
        // Both the old and the new location are evicted with their subtrees, so no cached path
        // reflects the state before the rename.
        resourceCache.removeWithSubtree(renameNodeVo.getOldResourceVo().getServiceName(),
                renameNodeVo.getOldResourceVo().getDataSource());
        resourceCache.removeWithSubtree(renameNodeVo.getNewResourceVo().getServiceName(),
                renameNodeVo.getNewResourceVo().getDataSource());
        resourceChangeKeeper.addRenameNodeSign(renameNodeVo);
    }

    @SelfDefinedAuth
    public List<NodeVo> getChildNodes(SessionVo sessionVo, ResourceVo resourceVo) throws GuardianException {
        // Short-circuited: allowReadEverything skips both checks; otherwise the readResource grant
        // or hierarchy admin on resourceVo admits the caller.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, "readResource");
        }

        return resourceDao.getChildNodes(resourceVo);
    }

    @SelfDefinedAuth
    public List<ResourceVo> getDescendantResources(SessionVo sessionVo, ResourceVo resourceVo) throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, "readResource");
        }
        return resourceDao.getDescendantResources(resourceVo);
    }

    @SelfDefinedAuth
    public SearchResult<ResourceVo> searchResourcesByPathPrefix(SessionVo sessionVo, ResourceFilterParams filterParams) throws GuardianException {
        // Hierarchy admin is judged against the resource carried inside filterParams, and
        // filterParams.getResourceVo() is only evaluated when the first two conditions fail.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, filterParams.getResourceVo())) {
            throw new GuardianException(403, "readResource");
        }
        return resourceDao.searchResourcesByPathPrefix(filterParams);
    }

    @SelfDefinedAuth
    public SPSearchResult<ResourceVo> searchResourcesByPathPrefixSP(SessionVo sessionVo, SPSearchFilterParams<ResourceFilterParams> selectFilter) throws GuardianException {
        // Same gate as the plain search, reaching the resource through selectFilter's nested
        // filter params.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readResource") && !AuthUtil.checkHierarchyAdmin(sessionVo, selectFilter.getFilterParams().getResourceVo())) {
            throw new GuardianException(403, "readResource");
        }
        return resourceDao.searchResourcesByPathPrefixSP(selectFilter);
    }

    /**
     * Does nothing when no service has that name, so deleting an unknown service returns quietly
     * once the authorization check has passed.
     */
    private void deleteServiceResourceInternal(String serviceName) throws GuardianException {
        Service service = resourceServiceDao.getServiceByName(serviceName);
        if (service != null) {
            // Policies are found through statements that reference the service id. The set drops
            // duplicates when one policy has several such statements: statements with policy ids
            // 7, 7 and 9 delete policies 7 and 9 once each.
            List<Statement> statements = policyDao.findStatements(service.getId());
            if (CollectionUtils.isNotEmpty(statements)) {
                Set<Long> policyIds = statements.stream().map(Statement::getPolicyId).collect(Collectors.toSet());
                policyDao.deletePolicyByIds(new ArrayList<>(policyIds));
            }

            // Policies go first, then the service row, then the cache entry and the change sign
            // for the whole service.
            resourceServiceDao.deleteServiceByName(serviceName);
            resourceCache.remove(serviceName);
            resourceChangeKeeper.addInvalidateSign(serviceName);
        }
    }

}
