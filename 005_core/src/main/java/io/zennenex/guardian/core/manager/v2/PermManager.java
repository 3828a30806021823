package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.query.params.PermFilterParams;
import io.zennenex.guardian.common.model.query.params.ResourceFilterParams;
import io.zennenex.guardian.common.model.query.params.Scope;
import io.zennenex.guardian.common.model.v2.NodeVo;
import io.zennenex.guardian.common.model.v2.PermActionVo;
import io.zennenex.guardian.common.model.v2.PermVo;
import io.zennenex.guardian.common.model.v2.PrincPermVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.common.util.DataSourceUtil;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.PermChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.IPermDao;
import io.zennenex.guardian.utils.search.GenericFilterParams;
import io.zennenex.guardian.utils.search.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * v2 PermManager.
 */
@Component("permManagerV2")
public class PermManager {

    private static final Logger LOG = LoggerFactory.getLogger(PermManager.class);

    /**
     * When true, the read methods skip every authorization check. The write methods (add, delete,
     * grant, revoke) ignore this flag.
     */
    private boolean allowReadEverything;

    private IPermDao permDao;

    private PermChangeKeeper permChangeKeeper;

    public PermManager(Environment env, IPermDao permDao, PermChangeKeeper permChangeKeeperV2) {
        this.permDao = permDao;
        this.permChangeKeeper = permChangeKeeperV2;
        // Read once at construction, so a later change to the property has no effect on this bean.
        this.allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class, GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
    }


    /**
     * add the perm to the resource.
     * @param sessionVo
     * @param permVo
     * @return PermVo added perm
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public PermVo addPerm(SessionVo sessionVo, PermVo permVo) throws GuardianException {
        // Either the addPerm or the grantPerm right is enough, as is hierarchy admin over the
        // perm's resource. No change-keeper call follows the add.
        if (!AuthUtil.checkAnyAuthorized(sessionVo, Arrays.asList(new String[]{"addPerm", "grantPerm"})) &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, permVo.getResourceVo())) {
            throw new GuardianException(403, new String[]{"addPerm"});
        }
        return permDao.addPerm(permVo);
    }

    /**
     * delete the perm that already exists.
     * @param sessionVo
     * @param permVo
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public void deletePerm(SessionVo sessionVo, PermVo permVo) throws GuardianException {
        if (!AuthUtil.checkAuthorized(sessionVo, "deletePerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, permVo.getResourceVo())) {
            throw new GuardianException(403, new String[]{"deletePerm"});
        }
        // The DAO runs before the change keeper. If the delete throws, the keeper is left
        // untouched.
        permDao.deletePerm(permVo);
        permChangeKeeper.deletePerm(permVo);
    }

    /**
     * delete all the perms of the serviceName
     * @param sessionVo
     * @param serviceName
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public void deleteServicePerms(SessionVo sessionVo, String serviceName) throws GuardianException {
        if (!AuthUtil.checkAuthorized(sessionVo, "deletePerm") &&
                !AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
            throw new GuardianException(403, new String[]{"deletePerm"});
        }
        permDao.deleteServicePerms(serviceName);
        // A resource carrying only the service name and an empty data source stands for the
        // service root. Invalidating its subtree covers every resource of the service.
        permChangeKeeper.invalidateSubTree(new ResourceVo.Builder().serviceName(serviceName)
                .dataSource(Collections.emptyList()).build());
    }

    /**
     * delete all the perms of the resource.
     * @param sessionVo
     * @param resourceVo
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public void deleteResourcePerms(SessionVo sessionVo, ResourceVo resourceVo, boolean includeDescendants)
            throws GuardianException {
        if (!AuthUtil.checkAuthorized(sessionVo, "deletePerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"deletePerm"});
        }
        permDao.deleteResourcePerms(resourceVo, includeDescendants);
        // The invalidation scope must match the DAO delete: a subtree when descendants were
        // deleted, otherwise the single resource.
        if (includeDescendants) {
            permChangeKeeper.invalidateSubTree(resourceVo);
        } else {
            permChangeKeeper.invalidateResource(resourceVo);
        }
    }

    /**
     * grant perm to a user/group/role.
     * @param sessionVo
     * @param princPermVo
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public void grant(SessionVo sessionVo, PrincPermVo princPermVo) throws GuardianException {
        // Three ways to pass: the grantPerm right, hierarchy admin over the perm's resource, or
        // checkResourcePerm on this very perm with the flag set to true.
        if (!AuthUtil.checkAuthorized(sessionVo, "grantPerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, princPermVo.getPermVo().getResourceVo()) &&
                !AuthUtil.checkResourcePerm(sessionVo, princPermVo.getPermVo(), true)) {
            throw new GuardianException(403, new String[]{"grantPerm"});
        }
        // create the perm if the perm does not exist
        if (!permDao.permExists(princPermVo.getPermVo())) {
            permDao.addPerm(princPermVo.getPermVo());
        }

        permDao.grant(princPermVo);
        // true marks a grant for the change keeper; revoke records the same pair with false.
        permChangeKeeper.put(princPermVo, true);
    }

    /**
     * revoke perm from a user/group/role.
     * @param sessionVo
     * @param princPermVo
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public void revoke(SessionVo sessionVo, PrincPermVo princPermVo) throws GuardianException {
        // deletePerm also allows revoking, alongside revokePerm, hierarchy admin, or
        // checkResourcePerm with the flag set to true.
        if (!AuthUtil.checkAnyAuthorized(sessionVo, Arrays.asList(new String[]{"deletePerm", "revokePerm"}))
                && !AuthUtil.checkHierarchyAdmin(sessionVo, princPermVo.getPermVo().getResourceVo())
                && !AuthUtil.checkResourcePerm(sessionVo, princPermVo.getPermVo(), true)) {
            throw new GuardianException(403, new String[]{"revokePerm"});
        }

        // permChangeKeeper.put sits after revoke inside the try. When revoke throws 70103, the
        // change keeper is never told, and the call returns normally, so revoking the same perm
        // twice does not fail.
        try {
            permDao.revoke(princPermVo);
            permChangeKeeper.put(princPermVo, false);
        } catch (GuardianException ge) {
            // a perm that doesn't exist is only logged
            if (ge.getReturnCode() != 70103) {
                throw ge;
            } else {
                LOG.info("Revoke perm {} doesn't exist", princPermVo.getPermVo());
            }
        }
    }


    /**
     * get all perms of the service
     * @param sessionVo
     * @param filterParams
     * @return SearchResult<PermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public SearchResult<PermVo> getPerms(SessionVo sessionVo, ResourceFilterParams filterParams)
            throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readPerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, filterParams.getResourceVo())) {
            throw new GuardianException(403, new String[]{"readPerm"});
        }

        return permDao.searchPerms(filterParams);
    }

    /**
     * Get perm actions under a specific resource or its descendants.
     *
     * @param sessionVo  User session info.
     * @param resourceVo The query resource.
     * @return List<PermActionVo> The result list.
     * @throws GuardianException Guardian exception.
     */
    @SelfDefinedAuth
    public List<PermActionVo> getResourcePermActions(SessionVo sessionVo, ResourceVo resourceVo)
            throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readPerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"readPerm"});
        }

        return permDao.getPermActions(resourceVo);
    }

    /**
     * get the principal that has the perm
     * @param sessionVo
     * @param permVo
     * @param princType
     * @param inheritance
     * @return List<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public List<PrincPermVo> getAuthorizedPrincs(
            SessionVo sessionVo, PermVo permVo, PrincipalType princType, boolean inheritance)
            throws GuardianException {
        // The perm is validated before the authorization check, so an illegal perm fails the same
        // way for every caller.
        Assert.assertLegal(permVo);

        if (!allowReadEverything &&
                !AuthUtil.checkAuthorized(sessionVo, "getAuthorizedPrinc") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, permVo.getResourceVo())) {
            throw new GuardianException(403, new String[]{"getAuthorizedPrinc"});
        }

        return permDao.getAuthorizedPrincs(permVo, princType, inheritance);
    }

    /**
     * get the resources that the principal has the perm.
     * @param sessionVo
     * @param principalVo
     * @param serviceName
     * @param action
     * @param inheritance
     * @return List<ResourceVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public List<ResourceVo> getAuthorizedResources(
            SessionVo sessionVo, PrincipalVo principalVo, String serviceName, String action, boolean inheritance)
            throws GuardianException {
        Assert.assertLegal(principalVo);

        // checkInUGR lets a session read the resources of its own user, or of a group or role it
        // belongs to, without any admin right.
        if (!allowReadEverything &&
                !AuthUtil.checkAuthorized(sessionVo, "readResource") &&
                !AuthUtil.checkGlobalAdmin(sessionVo, serviceName) &&
                !checkInUGR(sessionVo, principalVo.getPrincipalType(), principalVo.getPrincipal())) {
            throw new GuardianException(403, new String[]{"readResource"});
        }

        return permDao.getAuthorizedResources(principalVo, serviceName, action, inheritance);
    }

    /**
     * get the dataSource that the principal has the perm.
     *
     * @param sessionVo    User session info.
     * @param principalVo The query principal.
     * @param filterParams The filter params.
     * @param inheritance The inheritance option.
     * @return List<NodeVo> The result list.
     * @throws GuardianException Guardian exception.
     */
    @SelfDefinedAuth
    public List<NodeVo> getAuthorizedDataNodes(
            SessionVo sessionVo, PrincipalVo principalVo, PermFilterParams filterParams, boolean inheritance)
            throws GuardianException {
        ResourceVo resourceVo = filterParams.getResourceVo();
        // Picks which admin check applies below. An empty data source uses checkGlobalAdmin on the
        // service. A non-empty one uses checkHierarchyAdmin on the trimmed resource. At most one
        // of the two clauses can grant access.
        boolean isDataSourceEmpty = isDataSourceEmpty(resourceVo.getDataSource());

        if (!allowReadEverything &&
                !AuthUtil.checkAuthorized(sessionVo, "readResource") &&
                !(isDataSourceEmpty && AuthUtil.checkGlobalAdmin(sessionVo, resourceVo.getServiceName())) &&
                !(!isDataSourceEmpty && AuthUtil.checkHierarchyAdmin(sessionVo, resourceVoForCheck(resourceVo))) &&
                !checkInUGR(sessionVo, principalVo.getPrincipalType(), principalVo.getPrincipal())) {
            throw new GuardianException(403, new String[]{"readResource"});
        }

        return permDao.getAuthorizedDataNodes(principalVo, filterParams, inheritance);
    }

    /**
     * get princ perms of the service and the dataSource.
     * @param sessionVo
     * @param principalVo
     * @param filterParams
     * @param inheritance
     * @return SearchResult<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public SearchResult<PrincPermVo> getPrincPerms(SessionVo sessionVo, PrincipalVo principalVo,
                                                   PermFilterParams filterParams, boolean inheritance)
            throws GuardianException {
        ResourceVo resourceVo = filterParams.getResourceVo();
        boolean isDataSourceEmpty = isDataSourceEmpty(resourceVo.getDataSource());

        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "getPrincPerm")
                && !(isDataSourceEmpty && AuthUtil.checkGlobalAdmin(sessionVo, resourceVo.getServiceName()))
                && !(!isDataSourceEmpty && AuthUtil.checkHierarchyAdmin(sessionVo, resourceVoForCheck(resourceVo)))
                && !checkInUGR(sessionVo, principalVo.getPrincipalType(), principalVo.getPrincipal())) {
            throw new GuardianException(403, new String[]{"getPrincPerm"});
        }

        return permDao.searchPrincPermsOnResource(principalVo, filterParams, inheritance);
    }

    /**
     * get perms of the resources and principal
     * @param sessionVo
     * @param principalVo
     * @param resourceVo
     * @param inheritance
     * @return List<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public List<PrincPermVo> getPrincPerms(
            SessionVo sessionVo, PrincipalVo principalVo, ResourceVo resourceVo, boolean inheritance)
            throws GuardianException {
        // Wraps the principal and resource in ONE_LEVEL filter params. Only the body is returned,
        // so any paging information in the SearchResult is dropped.
        return getPrincPerms(sessionVo, principalVo, new PermFilterParams.Builder()
                .principal(principalVo.getPrincipal())
                .resourceVo(resourceVo)
                .scope(Scope.ONE_LEVEL)
                .build(), inheritance).getBody();
    }

    /**
     * get all perms of the principalVo.
     * @param sessionVo
     * @param principalVo
     * @param inheritance
     * @return List<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public List<PrincPermVo> getPrincPerms(SessionVo sessionVo, PrincipalVo principalVo, boolean inheritance)
            throws GuardianException {
        // GenericFilterParams.DEFAULT_FILTER is used, and only the body is kept.
        return getPrincPerms(sessionVo, principalVo, GenericFilterParams.DEFAULT_FILTER, inheritance).getBody();
    }

    /**
     * get the perms that the principal has on its level.
     * @param sessionVo
     * @param principalVo
     * @param filterParams
     * @param inheritance
     * @return SearchResult<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public SearchResult<PrincPermVo> getPrincPerms(SessionVo sessionVo, PrincipalVo principalVo,
                                                   GenericFilterParams filterParams, boolean inheritance)
            throws GuardianException {
        // Without a resource, the only ways to pass are the getPrincPerm right or the session
        // matching the principal.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "getPrincPerm") &&
                !checkInUGR(sessionVo, principalVo.getPrincipalType(), principalVo.getPrincipal())) {
            throw new GuardianException(403, new String[]{"getPrincPerm"});
        }

        return permDao.searchPrincPerms(principalVo, filterParams, inheritance);
    }

    /**
     * get the perm that applied on the resource.
     * @param sessionVo
     * @param resourceVo
     * @param inheritance
     * @return List<PrincPermVo>
     * @throws GuardianException
     */
    @SelfDefinedAuth
    public List<PrincPermVo> getPrincPerms(SessionVo sessionVo, ResourceVo resourceVo, boolean inheritance)
            throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "getPrincPerm") &&
                !AuthUtil.checkHierarchyAdmin(sessionVo, resourceVo)) {
            throw new GuardianException(403, new String[]{"getPrincPerm"});
        }

        return permDao.getPrincPerms(resourceVo, inheritance);
    }


    /**
     * filter the perms of the service and the dataSource.
     *
     * @param sessionVo    User session info.
     * @param filterParams The query params.
     * @param inheritance  It is inheritance or not.
     * @return List<PrincPermVo> The result list.
     * @throws GuardianException Guardian exception.
     */
    @SelfDefinedAuth
    public SearchResult<PrincPermVo> getPrincPermsOnResource(SessionVo sessionVo, PermFilterParams filterParams,
                                                             boolean inheritance) throws GuardianException {
        ResourceVo resourceVo = filterParams.getResourceVo();
        boolean isDataSourceEmpty = isDataSourceEmpty(resourceVo.getDataSource());

        // There is no checkInUGR path here, because no principal is given. Only the getPrincPerm
        // right or one of the admin checks passes.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "getPrincPerm") &&
                !(isDataSourceEmpty && AuthUtil.checkGlobalAdmin(sessionVo, resourceVo.getServiceName())) &&
                !(!isDataSourceEmpty && AuthUtil.checkHierarchyAdmin(sessionVo, resourceVoForCheck(resourceVo)))) {
            throw new GuardianException(403, new String[]{"getPrincPerm"});
        }

        return permDao.searchPrincPermsOnResource(filterParams, inheritance);
    }

    /**
     * check the perm that the principal has for the resource.
     * @param principalVo
     * @param permVo
     * @param grantOption
     * @return boolean
     */
    public boolean check(PrincipalVo principalVo, PermVo permVo, boolean grantOption) {
        // Wraps the single perm so it follows the same rules as the list form, including the false
        // result for an invalid principal.
        return check(principalVo, Collections.singletonList(permVo), grantOption);
    }

    /**
     * check the perms that the principal has for the resources.
     * @param principalVo
     * @param permVos
     * @param grantOption
     * @return boolean
     */
    public boolean check(PrincipalVo principalVo, List<PermVo> permVos, boolean grantOption) {
        // The principal must carry a type and a non-empty name. Otherwise the result is false,
        // even when permVos is null or empty.
        if (principalVo != null && principalVo.getPrincipalType() != null &&
                !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (permVos == null || permVos.isEmpty()) {
                // if permVos is null or empty, there is no more request need to be checked
                return true;
            }

            try {
                // Null entries are dropped. A list holding only nulls therefore checks nothing and
                // returns true.
                List<PrincPermVo> princPerms = new ArrayList<>();
                permVos.forEach(permVo -> {
                    if (permVo != null) {
                        princPerms.add(PrincPermVo.princPerm(principalVo, permVo, grantOption));
                    }
                });

                // Every perm must pass, and the loop stops at the first failure. A
                // GuardianException from the DAO is logged and turns the result into false.
                for (PrincPermVo princPerm : princPerms) {
                    if (!permDao.check(princPerm)) {
                        return false;
                    }
                }
            } catch (GuardianException e) {
                LOG.error(String.format("Failed to check principal [%s] perms [%s]", principalVo, permVos), e);
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Check the perms that the principal has for the resources.
     * If single permVo fails, check the associated inter service perm.
     * <p>
     *
     * @param principalVo The query principalVo.
     * @param permVos     The query permVos.
     * @param grantOption The query grantOption.
     * @return boolean The result.
     */
    public boolean check(PrincipalVo principalVo, Map<PermVo, Set<Set<PermVo>>> permVos, boolean grantOption) {
        if (principalVo != null && principalVo.getPrincipalType() != null &&
                !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (permVos == null || permVos.isEmpty()) {
                // if permVos is null or empty, there is no more request need to be checked
                return true;
            }

            try {
                for (Map.Entry<PermVo, Set<Set<PermVo>>> entry : permVos.entrySet()) {
                    PermVo mainPermVo = entry.getKey();
                    Set<Set<PermVo>> interServicePermVos = entry.getValue();

                    // An entry passes if the principal holds the main perm, or if any
                    // inter-service term is fully held. Every entry must pass.
                    if (!permDao.check(PrincPermVo.princPerm(principalVo, mainPermVo, grantOption)) &&
                            !checkInterServicePerms(principalVo, interServicePermVos)) {
                        return false;
                    }
                }
            } catch (GuardianException e) {
                LOG.error(String.format("Failed to check principal [%s] perms [%s]", principalVo, permVos), e);
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * check the perms that the principal has for the resources.
     * @param principalVo
     * @param permVos
     * @param grantOption
     * @return boolean
     */
    public boolean checkAny(PrincipalVo principalVo, List<PermVo> permVos, boolean grantOption) {
        if (principalVo != null && principalVo.getPrincipalType() != null &&
                !StringUtils.isEmpty(principalVo.getPrincipal())) {
            // An empty or null list returns true here too. A non-empty list holding only nulls
            // returns false, since no check ever succeeds.
            if (permVos == null || permVos.isEmpty()) {
                // if permVos is null or empty, there is no more request need to be checked
                return true;
            }

            try {
                List<PrincPermVo> princPerms = new ArrayList<>();
                permVos.forEach(permVo -> {
                    if (permVo != null) {
                        princPerms.add(PrincPermVo.princPerm(principalVo, permVo, grantOption));
                    }
                });

                for (PrincPermVo princPerm : princPerms) {
                    if (permDao.check(princPerm)) {
                        return true;
                    }
                }
            } catch (GuardianException e) {
                // The error is logged and execution falls through to false. Any perm already
                // checked before the exception had failed, because a success would have returned.
                LOG.error(String.format("Failed to check principal [%s] any perms [%s]", principalVo, permVos), e);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Check the perms that the principal has for the resources.
     * If single permVo fails, check the associated inter service perm.
     * <p>
     *
     * @param principalVo The query principalVo.
     * @param permVos     The query permVos.
     * @param grantOption The query grantOption.
     * @return boolean The result.
     */
    public boolean checkAny(PrincipalVo principalVo, Map<PermVo, Set<Set<PermVo>>> permVos, boolean grantOption) {
        if (principalVo != null && principalVo.getPrincipalType() != null &&
                !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (permVos == null || permVos.isEmpty()) {
                // if permVos is null or empty, there is no more request need to be checked
                return true;
            }

            try {
                for (Map.Entry<PermVo, Set<Set<PermVo>>> entry : permVos.entrySet()) {
                    PermVo mainPermVo = entry.getKey();
                    Set<Set<PermVo>> interServicePermVos = entry.getValue();

                    // The first entry whose main perm or inter-service term passes returns true.
                    // The remaining entries are not checked.
                    if (permDao.check(PrincPermVo.princPerm(principalVo, mainPermVo, grantOption)) ||
                            checkInterServicePerms(principalVo, interServicePermVos)) {
                        return true;
                    }
                }
            } catch (GuardianException e) {
                LOG.error(String.format("Failed to check principal [%s] any perms [%s]", principalVo, permVos), e);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Check interservice perms, which are in conjunctive form:
     * the principal needs all the perms listed in a single term.
     * Within each inner Set, the relationships of elements are conjunction.
     *
     * @param principalVo             The query principal vo.
     * @param interServicePermTerms   The query interservice perms vo.
     * @return true if any term is fully satisfied
     */
    private boolean checkInterServicePerms(PrincipalVo principalVo, Set<Set<PermVo>> interServicePermTerms)
            throws GuardianException {
        // Terms form an OR of ANDs. A null set of terms, a null term or an empty term never counts
        // as satisfied, so only a non-empty term whose every perm passes returns true. The
        // caller's grantOption is not passed to these checks, because the two-argument princPerm
        // is used.
        if (interServicePermTerms == null) {
            return false;
        }

        for (Set<PermVo> interServicePermTerm : interServicePermTerms) {
            // Starts false so that a null or empty term fails instead of passing vacuously. It is
            // set to true only when there is at least one perm to test.
            boolean innerAndResult = false;

            if (interServicePermTerm != null && !interServicePermTerm.isEmpty()) {
                innerAndResult = true;
                for (PermVo interServicePerm : interServicePermTerm) {
                    if (!permDao.check(PrincPermVo.princPerm(principalVo, interServicePerm))) {
                        innerAndResult = false;
                        break;
                    }
                }
            }

            if (innerAndResult) {
                return true;
            }
        }

        return false;
    }

    /**
     * check whether the principal and the session are in the same ugr
     * @param sessionVo
     * @param principalType
     * @param principal
     * @return boolean
     */
    private boolean checkInUGR(SessionVo sessionVo, PrincipalType principalType, String principal) {
        // A USER matches on the session's user id. GROUP and ROLE match on membership, and a null
        // list counts as no match. getUserVo() is dereferenced for GROUP and ROLE.
        return (PrincipalType.USER == principalType && sessionVo.getUserId().equals(principal)) ||
                (PrincipalType.GROUP == principalType && sessionVo.getUserVo().getGroups() != null &&
                        sessionVo.getUserVo().getGroups().contains(principal)) ||
                (PrincipalType.ROLE == principalType && sessionVo.getUserVo().getRoles() != null &&
                        sessionVo.getUserVo().getRoles().contains(principal));
    }

    /**
     * check the dataSource is empty
     * @param dataSource
     * @return boolean
     */
    private boolean isDataSourceEmpty(List<NodeVo> dataSource) {
        // A data source holding only one node that is a prefix search counts as empty, so the
        // service-level global-admin check applies. For example, [prefix node] is empty, while
        // [db, prefix node] is not.
        return CollectionUtils.isEmpty(dataSource) ||
                (dataSource.size() == 1 && DataSourceUtil.isSearchByPrefix(dataSource));
    }

    /**
     * get the resourceVo based on the dataSource
     * @param resourceVo
     * @return the resourceVo without a trailing prefix-search node
     */
    private ResourceVo resourceVoForCheck(ResourceVo resourceVo) {
        // A null resource gives null, and an empty data source returns the same resource
        // unchanged.
        if (resourceVo == null) {
            return null;
        }

        List<NodeVo> dataSource = resourceVo.getDataSource();

        if (CollectionUtils.isEmpty(dataSource)) {
            return resourceVo;
        }

        // Hierarchy admin is checked on the path above a trailing prefix-search node. If
        // DataSourceUtil.isSearchByPrefix reports the list as a prefix search, the last node is
        // dropped, so [db, prefix node] becomes [db]. Otherwise the list is kept as it is.
        return resourceVo.service().dataSource(DataSourceUtil.isSearchByPrefix(dataSource) ?
                dataSource.subList(0, dataSource.size() - 1) : dataSource).build();
    }
}
