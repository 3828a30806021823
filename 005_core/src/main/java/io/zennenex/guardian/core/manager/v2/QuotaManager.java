/*
 * Manages quotas attached to resources. Each operation first checks that the session holds the
 * matching quota privilege or, failing that, admin rights over the resource (hierarchy admin) or
 * its service (global admin); reads can instead pass through the allowReadEverything flag. Every
 * quota write or delete goes to the quota DAO and is then followed by invalidateQuota on the
 * change keeper for the same resource. Searches either delegate prefix matching to the DAO or
 * first pick resources through the resource DAO, keyed by id, and then look up their quotas.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.query.params.ResourceFilterParams;
import io.zennenex.guardian.common.model.query.params.Scope;
import io.zennenex.guardian.common.model.v2.QuotaVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.QuotaChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.IQuotaDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("quotaManagerV2")
public class QuotaManager {

    /**
     * Set once from configuration. Only the read and search methods consult it, and it lets them
     * skip their permission checks.
     */
    private boolean allowReadEverything;
    private IQuotaDao quotaDao;
    private IResourceDao resourceDao;
    private QuotaChangeKeeper quotaChangeKeeper;

    public QuotaManager(Environment env, IQuotaDao quotaDao, IResourceDao resourceDao,
            QuotaChangeKeeper quotaChangeKeeper) {
        this.quotaDao = quotaDao;
        this.resourceDao = resourceDao;
        this.quotaChangeKeeper = quotaChangeKeeper;
        this.allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname, boolean.class,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
    }

    @SelfDefinedAuth
    public QuotaVo addQuota(SessionVo sessionVo, QuotaVo quotaVo) throws GuardianException {
        // Validation runs before authorization because the hierarchy check reads
        // quotaVo.getResourceVo().
        Assert.assertLegal(quotaVo);
        if (!AuthUtil.checkAuthorized(sessionVo, "addQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, quotaVo.getResourceVo())) {
            throw new GuardianException(403, new String[]{"addQuota"});
        }
        QuotaVo result = quotaDao.addQuota(quotaVo);
        // Invalidation follows the DAO write, so if the write throws, the change keeper is not
        // notified.
        quotaChangeKeeper.invalidateQuota(quotaVo.getResourceVo());
        return result;
    }

    @SelfDefinedAuth
    public QuotaVo updateQuota(SessionVo sessionVo, QuotaVo quotaVo) throws GuardianException {
        Assert.assertLegal(quotaVo);
        if (!AuthUtil.checkAuthorized(sessionVo, "updateQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, quotaVo.getResourceVo())) {
            throw new GuardianException(403, new String[]{"updateQuota"});
        }
        QuotaVo result = quotaDao.updateQuota(quotaVo);
        quotaChangeKeeper.invalidateQuota(quotaVo.getResourceVo());
        return result;
    }

    @SelfDefinedAuth
    public void deleteQuota(SessionVo sessionVo, ResourceVo resourceVo) throws GuardianException {
        // Non-recursive delete. The permission check is done by the three-argument overload.
        deleteQuota(sessionVo, resourceVo, false);
    }

    @SelfDefinedAuth
    public void deleteQuota(SessionVo sessionVo, ResourceVo resourceVo, boolean recursive) throws GuardianException {
        if (!AuthUtil.checkAuthorized(sessionVo, "deleteQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"deleteQuota"});
        }
        // Descendants are cleared first and the resource itself last, each delete paired with an
        // invalidation. For example, a resource with two descendants gives three deletes and three
        // invalidations.
        if (recursive) {
            List<ResourceVo> result = resourceDao.getDescendantResources(resourceVo);
            for (ResourceVo resource : result) {
                quotaDao.deleteQuota(resource);
                quotaChangeKeeper.invalidateQuota(resource);
            }
        }

        quotaDao.deleteQuota(resourceVo);
        quotaChangeKeeper.invalidateQuota(resourceVo);
    }

    @SelfDefinedAuth
    public void deleteServiceQuota(SessionVo sessionVo, String serviceName) throws GuardianException {
        // A service-wide delete accepts global admin of the service rather than hierarchy admin of
        // a resource.
        if (!AuthUtil.checkAuthorized(sessionVo, "deleteQuota")
                && !AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
            throw new GuardianException(403, new String[]{"deleteQuota"});
        }
        // Only resources returned for the service are touched. An empty list makes the call a
        // no-op after the permission check.
        List<ResourceVo> result = resourceDao.getServiceResources(serviceName);
        for (ResourceVo resource : result) {
            quotaDao.deleteQuota(resource);
            quotaChangeKeeper.invalidateQuota(resource);
        }
    }

    @SelfDefinedAuth
    public QuotaVo getQuota(SessionVo sessionVo, ResourceVo resourceVo) throws GuardianException {
        // The check is the same as for search: the flag, readQuota, or hierarchy admin over the
        // requested resource.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"readQuota"});
        }
        return quotaDao.readQuota(resourceVo);
    }

    /**
     * 1. get filter params resourceVo
     * 2. if searchByPrefix, search quotas by path prefix
     * 3. else filter resources by scope and search value, then search their quotas
     */
    @SelfDefinedAuth
    public SearchResult<QuotaVo> searchQuotas(
            SessionVo sessionVo, ResourceFilterParams filterParams) throws GuardianException {
        // The permission check below uses the filter's resource as the scope root, so it must be
        // read first.
        ResourceVo resourceVo = filterParams.getResourceVo();

        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"readQuota"});
        }

        // search by path prefix
        if (filterParams.isSearchByPrefix()) {
            return quotaDao.searchQuotasByPathPrefix(filterParams);
        }

        // put resources with search value into map
        Scope scope = filterParams.getScope();
        String searchValue = filterParams.getSearchValue();
        Map<Long, ResourceVo> resourceVoMap = filterResources(resourceVo, scope, searchValue);

        // search qualified quotas
        if (resourceVoMap.isEmpty()) {
            return new SearchResult<>(Collections.emptyList());
        } else {
            return quotaDao.searchQuotas(resourceVoMap);
        }
    }

    @SelfDefinedAuth
    public SPSearchResult<QuotaVo> searchQuotasSP(
            SessionVo sessionVo, SPSearchFilter<ResourceFilterParams> selectFilter) throws GuardianException {
        // Mirrors searchQuotas but returns a paged SPSearchResult and passes the full filter to
        // the DAO.
        ResourceVo resourceVo = selectFilter.getFilterParams().getResourceVo();
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"readQuota"});
        }
        if (selectFilter.getFilterParams().isSearchByPrefix()) {
            return quotaDao.searchQuotasByPathPrefixSP(selectFilter);
        }
        Scope scope = selectFilter.getFilterParams().getScope();
        String searchValue = selectFilter.getFilterParams().getSearchValue();
        Map<Long, ResourceVo> resourceVoMap = filterResources(resourceVo, scope, searchValue);
        if (resourceVoMap.isEmpty()) {
            // Returns a result whose body is set to an empty list and whose other fields are left
            // at their defaults.
            SPSearchResult<QuotaVo> searchResult = new SPSearchResult<>();
            searchResult.setBody(Collections.emptyList());
            return searchResult;
        } else {
            return quotaDao.searchQuotasSP(resourceVoMap, selectFilter);
        }

    }

    @SelfDefinedAuth
    public List<QuotaVo> getDescendantResourceQuotas(
            SessionVo sessionVo, ResourceVo resourceVo) throws GuardianException {
        // The service name is required, and checked before authorization, so a missing name fails
        // with 55005 regardless of privileges.
        if (StringUtils.isEmpty(resourceVo.getServiceName())) {
            throw new GuardianException(55005, new String[]{"serviceName"});
        }
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readQuota")
                && !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"readQuota"});
        }
        return getDescendantResourceQuotas(resourceVo);
    }

    /**
     * Resolves every descendant of the resource and returns the body of the quota search over
     * them.
     */
    private List<QuotaVo> getDescendantResourceQuotas(ResourceVo resourceVo) throws GuardianException {
        // get all descendant resources
        List<ResourceVo> descendants = resourceDao.getDescendantResources(resourceVo);
        // No descendants means an empty list, with no quota query.
        if (descendants == null || descendants.isEmpty()) {
            return Collections.emptyList();
        }

        // search qualified quotas
        Map<Long, ResourceVo> resourceMap = descendants.stream()
                .collect(Collectors.toMap(ResourceVo::getId, r -> r));
        SearchResult<QuotaVo> quotaVos = quotaDao.searchQuotas(resourceMap);
        return quotaVos.getBody();
    }

    /**
     * put resources with search value into map
     */
    private Map<Long, ResourceVo> filterResources(ResourceVo resourceVo, Scope scope,
                                                  String searchValue) throws GuardianException {
        // ONE_LEVEL takes direct children only. Any other scope, null included, takes descendants
        // with the flag true.
        List<ResourceVo> resourceVos =
                (scope == Scope.ONE_LEVEL) ? resourceDao.getChildResources(resourceVo)
                        : resourceDao.getDescendantResources(resourceVo, true);
        // Keeps resources whose data source passes StringUtils.containsKeyword for searchValue,
        // keyed by id. For example, children with ids 5 and 9, where only 9's data source passes,
        // give a map holding key 9 alone.
        return resourceVos.stream().filter(
                re -> StringUtils.containsKeyword(re.getDataSource(), searchValue)
        ).collect(Collectors.toMap(ResourceVo::getId, r -> r));
    }
}
