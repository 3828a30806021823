/*
 * Authorizes Hive SQL operations for one configured component by asking a remote permission
 * service through `guardianClient`, using a single shared instance built by `getInstance`. Object
 * and global checks first ask the optional ABAC policy engine; its ALLOW or DENY is final, and any
 * other result falls back to role-based checks. Those checks build permission lists for the object
 * and each parent level (global, database, table or application, job). Permission lookups and user
 * lookups go through two expiring caches. The class also maps service permission records to and
 * from `SQLPrivTypeGrant`, lists roles, groups and privileges, filters visible databases and
 * tables, and works out HDFS path privileges by merging POSIX ACLs with service grants.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.abac.core.engine.IPolicyEngine;
import io.zennenex.guardian.abac.core.engine.PolicyEngineFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.com.google.common.cache.Cache;
import io.zennenex.guardian.com.google.common.cache.CacheBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveRoleGrant;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.RequiredPrivileges;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLAuthorizationUtils;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivTypeGrant;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivilegeType;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-session state apart from the two caches, so one instance answers requests for every
 * user and thread.
 */
public class GuardianAuthorizer {
    private static final Logger LOG = LoggerFactory.getLogger(GuardianAuthorizer.class);

    /**
     * Action name sent to the service for ADMIN, OWNER and any with-grant privilege, and also
     * added to `getRoles` results as a pseudo-role name.
     */
    private static final String ADMIN_PERM = "ADMIN";
    private static final String OWNER_PERM = "OWNER";
    /**
     * Volatile so the double-checked locking in `getInstance` never publishes a half-built
     * instance to another thread.
     */
    private static volatile GuardianAuthorizer guardianAuthorizer;

    /**
     * Component name placed in every permission request; the metastore service id wins over
     * `hive.service.id` when both are set.
     */
    private final String component;
    private final GuardianClient guardianClient;
    private final boolean guardianAbacEnabled;
    /**
     * Results of `userPermissions` keyed by user, component, data source and subtree flag, filled
     * only through `getPermissionsFromGuardian`; entries expire `cacheUpdatedPeriod` ms after
     * loading, so remote grant changes appear only once an entry expires.
     */
    private final Cache<PermQuadruple, List<PermissionVo>> userPermissionCache;
    /**
     * Users fetched by name through `getUserInternal`, with the same size limit and expiry as the
     * permission cache.
     */
    private final Cache<String, UserVo> userCache;
    /**
     * Set only when ABAC is enabled; both `checkPolicy` methods dereference it, and they are
     * reached only from branches guarded by `guardianAbacEnabled`.
     */
    private IPolicyEngine policyEngine;

    /**
     * HDFS component name from `hdfs.service.id`; when it is empty, `findMissingFSPrivs` reports
     * no missing privileges at all.
     */
    private final String dependentHdfsComponent;

    /**
     * The constructor works on a new `GuardianConfiguration` built from `guardianConf`. The
     * heartbeat flag and component it sets go to that object, which is then handed to the client
     * and policy-engine factories.
     */
    GuardianAuthorizer(HiveConf hiveConf, GuardianConfiguration guardianConf) throws HiveAuthzPluginException {
        GuardianConfiguration conf = new GuardianConfiguration(guardianConf);
        String metaStoreServiceId = hiveConf.get("hive.metastore.service.id");
        String serviceId = hiveConf.get("hive.service.id");
        // Falls back to the configured permission component, or that setting's default, only when
        // `hive.service.id` is empty.
        if (StringUtils.isEmpty(serviceId)) {
            serviceId = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                    GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
        }
        // Fails only when both ids end up empty. For example, a metastore id alone is enough,
        // because it becomes the component.
        if (StringUtils.isEmpty(metaStoreServiceId) && StringUtils.isEmpty(serviceId)) {
            LOG.error("Configuration {} or {} must be set when initializing GuardianAuthorizer", "hive.service.id", GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
            throw new HiveAuthzPluginException("Configuration guardian.permission.component must be set when initialize GuardianAuthorizer", ErrorMsg.GENERIC_ERROR);
        }

        //When a metastore service id is configured, use metastore's component name for authorization
        component = StringUtils.isNotEmpty(metaStoreServiceId) ? metaStoreServiceId : serviceId;

        try {
            //When authorizing for metastore's operations, disable heartbeat
            if (StringUtils.isNotEmpty(metaStoreServiceId)
                    && !metaStoreServiceId.equals(serviceId)) {
                conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);
                LOG.info("Disable heartbeat of component: {}", component);
            }
            // The chosen component is written back before the client is created, so the client and
            // the policy engine see the same component as the permission requests do.
            conf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
            guardianClient = GuardianClientFactory.getInstance(conf);
        } catch (GuardianClientException e) {
            LOG.error("Fail to initialize Guardian Client when initializing Guardian Authorizer", e);
            throw new HiveAuthzPluginException(e, "Fail to initialize Guardian Client when initializing Guardian Authorizer", ErrorMsg.GENERIC_ERROR);
        }
        guardianAbacEnabled = conf.getBoolean(GuardianVars.GUARDIAN_ABAC_AUTHORIZATION_ENABLED.varname,
                GuardianVars.GUARDIAN_ABAC_AUTHORIZATION_ENABLED.defaultBoolVal);
        // The engine is created and started here, and any client error aborts construction.
        // Without this, an enabled ABAC check would dereference a null `policyEngine`.
        if (guardianAbacEnabled) {
            try {
                this.policyEngine = PolicyEngineFactory.getInstance(conf);
                this.policyEngine.start();
            } catch (GuardianClientException e) {
                LOG.error("Fail to initialize Guardian policy engine when initializing Guardian AccessController", e);
                throw new HiveAuthzPluginException(e, "Fail to initialize Guardian policy engine when initializing Guardian AccessController", ErrorMsg.GENERIC_ERROR);
            }
        }

        long expiredTime = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.defaultLongVal);
        // A positive expiry time takes precedence; otherwise the update period is used as the
        // expiry. For example, an expiry of 60000 makes cached permissions and users live 60
        // seconds after loading.
        long cacheUpdatedPeriod = expiredTime > 0
                ? expiredTime
                : conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.varname,
                        GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.defaultLongVal);

        this.dependentHdfsComponent = hiveConf.get("hdfs.service.id");
        // Each cache holds at most 2000 entries; older entries may be evicted before they expire.
        this.userPermissionCache = CacheBuilder.newBuilder()
                .maximumSize(2000)
                .expireAfterWrite(cacheUpdatedPeriod, TimeUnit.MILLISECONDS)
                .build();
        this.userCache = CacheBuilder.newBuilder()
                .maximumSize(2000)
                .expireAfterWrite(cacheUpdatedPeriod, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Double-checked lazy creation. Only the configurations passed on the first successful call
     * are used, and later calls get the same instance whatever they pass. A constructor failure
     * leaves the field null, so the next call tries again.
     */
    public static GuardianAuthorizer getInstance(HiveConf hiveConf, GuardianConfiguration guardianConf)
            throws HiveAuthzPluginException {
        if (guardianAuthorizer == null) {
            synchronized (GuardianAuthorizer.class) {
                if (guardianAuthorizer == null) {
                    guardianAuthorizer = new GuardianAuthorizer(hiveConf, guardianConf);
                }
            }
        }
        return guardianAuthorizer;
    }

    /**
     * ABAC is asked about action ACCESS on the global resource. Only a result other than ALLOW or
     * DENY falls through to the role-based global access check in `PermUtil`.
     */
    boolean checkAccessPermission(String username) {
        if (guardianAbacEnabled) { // ABAC is enabled: two-level (policy and permission) authorization
            LOG.debug("Check guardian ABAC policies");
            PolicyResult result = checkPolicy(username, ResourceVo.global(), "GLOBAL", "ACCESS");
            if (result == PolicyResult.ALLOW) {
                LOG.debug("Check guardian ABAC policies result is ALLOW, return true");
                return true;
            } else if (result == PolicyResult.DENY) {
                LOG.debug("Check guardian ABAC policies result is DENY, return false");
                return false;
            } else {
                LOG.debug("Check guardian ABAC policies not applied check the following RBAC");
            }
        }
        return PermUtil.checkGlobalAccess(guardianClient, username);
    }


    boolean checkGlobalPermission(String username, SQLPrivTypeGrant priv) {
        if (guardianAbacEnabled) { // ABAC is enabled: two-level (policy and permission) authorization
            LOG.debug("Check guardian ABAC policies");
            String action;
            // ADMIN, OWNER and with-grant privileges map to the ADMIN action; anything else uses
            // the privilege type name, e.g. plain SELECT gives action `SELECT`.
            if (priv == SQLPrivTypeGrant.ADMIN_PRIV || priv == SQLPrivTypeGrant.OWNER_PRIV || priv.isWithGrant()) {
                action = ADMIN_PERM;
            } else {
                action = priv.getPrivType().name();
            }
            PolicyResult result = checkPolicy(username, ResourceVo.global(), "GLOBAL", action);
            if (result == PolicyResult.ALLOW) {
                LOG.debug("Check guardian ABAC policies result is ALLOW, return true");
                return true;
            } else if (result == PolicyResult.DENY) {
                LOG.debug("Check guardian ABAC policies result is DENY, return false");
                return false;
            } else {
                LOG.debug("Check guardian ABAC policies not applied check the following RBAC");
            }
        }
        // Role-based fallback on the global data source only. `checkAnyAccess` accepts any single
        // entry, so a with-grant privilege passes with either the grantable privilege or ADMIN.
        List<String> global = InceptorPermUtil.global();
        List<PermissionVo> permVos = sqlPrivTypeGrant2Perm(global, priv);
        boolean hasAccess = false;
        try {
            hasAccess = guardianClient.checkAnyAccess(username, permVos);
        } catch (GuardianClientException e) {
            // A client failure is logged and treated as denial, since `hasAccess` stays false.
            LOG.error("Fail to check permission {} of {} for user {}", permVos, global.toString(), username, e);
        }
        return hasAccess;
    }

    /**
     * Check the permission.
     *
     * @param username the username to check for
     * @param hiveObj  the object which privilege need to be checked
     * @param priv     the privilege need to be checked
     * @return true if the access to object is allowed to user, false if not
     */
    boolean checkPermission(String username, HivePrivilegeObject hiveObj, SQLPrivTypeGrant priv) {
        // Columns are sent to `checkColPermission` before the ABAC block, so ABAC policies are
        // never consulted for COLUMN objects.
        if (hiveObj.getType() == HivePrivilegeObjectType.COLUMN) {
            return checkColPermission(username, hiveObj, priv);
        }
        if (guardianAbacEnabled) { // ABAC is enabled: two-level (policy and permission) authorization
            LOG.debug("Check guardian ABAC policies");
            PolicyResult result = checkPolicy(username, hiveObj, priv);
            if (result == PolicyResult.ALLOW) {
                LOG.debug("Check guardian ABAC policies result is ALLOW, return true");
                return true;
            } else if (result == PolicyResult.DENY) {
                LOG.debug("Check guardian ABAC policies result is DENY, return false");
                return false;
            } else {
                LOG.debug("Check guardian ABAC policies not applied check the following RBAC");
            }
        }
        // RBAC check against the object and its parents
        HivePrivilegeObjectType type = hiveObj.getType();
        // Permissions are gathered for the object and every ancestor, and a grant at any level
        // suffices. Example: TABLE_OR_VIEW `db1.t1` with SELECT checks SELECT on global, on `db1`
        // and on `db1.t1`.
        List<List<String>> dataSources = new ArrayList<>();
        dataSources.add(InceptorPermUtil.global());
        // A null type, or a type not listed below, checks the global level only.
        if (type != null) {
            switch (type) {
                case DATABASE:
                    dataSources.add(InceptorPermUtil.convertDatabase(hiveObj.getDbname()));
                    break;
                case TABLE_OR_VIEW:
                    dataSources.add(InceptorPermUtil.convertDatabase(hiveObj.getDbname()));
                    dataSources.add(InceptorPermUtil.convertTable(hiveObj.getDbname(), hiveObj.getObjectName()));
                    break;
                // For DBLINK objects the link name is read from `getDbname`.
                case DBLINK:
                    dataSources.add(InceptorPermUtil.convertDbLink(hiveObj.getDbname()));
                    break;
                // Applications and stream jobs keep the application name in the dbname field and
                // the job name in the object name, mirroring database and table.
                case APPLICATION:
                    dataSources.add(InceptorPermUtil.convertApplication(hiveObj.getDbname()));
                    break;
                case STREAMJOB:
                    dataSources.add(InceptorPermUtil.convertApplication(hiveObj.getDbname()));
                    dataSources.add(InceptorPermUtil.convertStreamjob(hiveObj.getDbname(), hiveObj.getObjectName()));
                    break;
                default:
                    break;
            }
        }
        // Flattens the per-level lists. A with-grant privilege adds two entries per level (the
        // grantable privilege and ADMIN), so a table check then sends six entries.
        List<PermissionVo> permVos = new ArrayList<>();
        for (List<String> dataSource: dataSources) {
            permVos.addAll(sqlPrivTypeGrant2Perm(dataSource, priv));
        }
        // Any client exception leaves the result false, so a service outage denies access instead
        // of failing the query.
        boolean hasAccess = false;
        try {
            hasAccess = guardianClient.checkAnyAccess(username, permVos);
        } catch (GuardianClientException e) {
            LOG.error("Fail to check permission {} on {} for user {}", priv, hiveObj, username, e);
        }
        return hasAccess;
    }

    /* *
     *  Check the privilege on the parents of a column (global, database and table).
     *
     * */
    private boolean checkColPermissionFromParents(String username, String dbName, String tableName, SQLPrivTypeGrant priv)  {
        // Checks the three levels above a column in one `checkAnyAccess` call. A client error is
        // logged and returns false, so the caller goes on to column-level checks instead of
        // failing.
        List<List<String>> dataSources = new ArrayList<>();
        dataSources.add(InceptorPermUtil.global());
        dataSources.add(InceptorPermUtil.convertDatabase(dbName));
        dataSources.add(InceptorPermUtil.convertTable(dbName, tableName));

        List<PermissionVo> permVos = new ArrayList<>();
        for (List<String> dataSource : dataSources) {
            permVos.addAll(sqlPrivTypeGrant2Perm(dataSource, priv));
        }
        try {
            return guardianClient.checkAnyAccess(username, permVos);
        } catch (GuardianClientException e) {
            LOG.error("Check global/db/table failed, continue to check column privileges", e);
            return false;
        }
    }

    /* *
     *  Check the privilege on columns, after checking their parents first.
     *  Every listed column must be permitted.
     *
     * */
    private boolean checkColPermission(String username, HivePrivilegeObject hiveObj, SQLPrivTypeGrant priv) {
        // Guards callers other than `checkPermission`; a non-column object is always reported as
        // not permitted here.
        if (hiveObj.getType() != HivePrivilegeObjectType.COLUMN) {
            return false;
        }

        // A grant on the table, its database or globally covers every column, so column entries
        // are built only when this fails.
        if(checkColPermissionFromParents(username, hiveObj.getDbname(), hiveObj.getObjectName(), priv)) {
            return true;
        }


        List<String> columns = hiveObj.getColumns();
        // With the parent levels denied and no column list, nothing is left to check and the
        // method grants access.
        if (!CollectionUtils.isNotEmpty(columns)) { // No columns
            return true;
        }
        // One set of entries per column, checked with `checkAccess` rather than `checkAnyAccess`.
        // Example: columns `a` and `b` where only `a` is granted produces false.
        List<PermissionVo> colPermVos = new ArrayList<>();
        for (String column : columns) {
            List<String> colDataSource = InceptorPermUtil.convertColumn(hiveObj.getDbname(),
                    hiveObj.getObjectName(), column);
            colPermVos.addAll(sqlPrivTypeGrant2Perm(colDataSource, priv));
        }
        try {
            if (guardianClient.checkAccess(username, colPermVos)) {
                return true;
            } else {
                String errMsg = "Permission denied: Principal [name=" + username +
                        ", type=USER] does not have following permission " + colPermVos;
                LOG.error(errMsg);
                return false;
            }
        } catch (GuardianClientException e) {
            LOG.error("Failed to check permission {} for user {}", colPermVos, username, e);
            return false;
        }
    }

    /**
     * Builds the ABAC resource as a node path and a dotted string for the context. For example,
     * table `t1` in `db1` gives nodes DATABASE=`db1`, TABLE=`t1` and the string `db1.t1`. DBLINK
     * and other types fall to the global resource.
     */
    private PolicyResult checkPolicy(String username, HivePrivilegeObject hiveObj, SQLPrivTypeGrant priv) {
        HivePrivilegeObjectType type = hiveObj.getType();
        ResourceVo resourceVo = null;
        String strResource = null;
        if (type != null) {
            switch (type) {
                case DATABASE:
                    resourceVo = new ResourceVo.Builder().addNode(InceptorConstants.DATABASE, hiveObj.getDbname()).build();
                    strResource = hiveObj.getDbname();
                    break;
                case TABLE_OR_VIEW:
                    resourceVo = new ResourceVo.Builder()
                            .addNode(InceptorConstants.DATABASE, hiveObj.getDbname())
                            .addNode(InceptorConstants.TABLE, hiveObj.getObjectName())
                            .build();
                    strResource = hiveObj.getDbname() + "." + hiveObj.getObjectName();
                    break;
                case APPLICATION:
                    resourceVo = new ResourceVo.Builder().addNode(InceptorConstants.APPLICATION, hiveObj.getDbname()).build();
                    strResource = hiveObj.getDbname();
                    break;
                case STREAMJOB:
                    resourceVo = new ResourceVo.Builder()
                            .addNode(InceptorConstants.APPLICATION, hiveObj.getDbname())
                            .addNode(InceptorConstants.JOB, hiveObj.getObjectName())
                            .build();
                    strResource = hiveObj.getDbname() + "." + hiveObj.getObjectName();
                    break;
                default:
                    break;
            }
        }
        String action;
        // Same action mapping as in `checkGlobalPermission`: admin, owner and with-grant map to
        // ADMIN, anything else to its type name.
        if (priv == SQLPrivTypeGrant.ADMIN_PRIV || priv == SQLPrivTypeGrant.OWNER_PRIV || priv.isWithGrant()) {
            action = ADMIN_PERM;
        } else {
            action = priv.getPrivType().name();
        }
        // A null or unmatched type is evaluated against the global resource, and the context then
        // records `GLOBAL`.
        if (resourceVo == null) resourceVo = ResourceVo.global();
        return checkPolicy(username, resourceVo, strResource, action);
    }

    /**
     * Every policy decision gets an environment context with the client IP when a session exists,
     * the resource string, and the current time. The engine can match policies on these attributes
     * as well as on user, resource and action.
     */
    private PolicyResult checkPolicy(String username, ResourceVo resourceVo, String strResource, String action) {
        SessionState sessionState = SessionState.get();
        EnvContextVo contextVo = new EnvContextVo();
        // There are some case the session state is null in inceptor
        if (sessionState != null) {
            // Without a session state, no SourceIp key is added, so policies that need the client
            // address see it as absent.
            contextVo.put("SourceIp", sessionState.getUserIpAddress());
        }
        contextVo.put("Resource", strResource != null ? strResource : "GLOBAL");
        contextVo.put("CurrentTime", new Date());
        return this.policyEngine.checkPolicy(username, resourceVo, action, contextVo);
    }

    /**
     * Find the privileges <i>username</i> doesn't hold in Guardian service about <i>hiveObj</i>
     *
     * @param username      the user to be authorized
     * @param hiveObj       the target object to be authorized
     * @param requiredPrivs the required privileges to find for <i>username</i>
     * @param ownerGrants   the privileges held
     * @return the privilege denote <i>username</i> not hold yet in the Guardian service
     */
    Collection<SQLPrivTypeGrant> findMissingPrivs(String username, HivePrivilegeObject hiveObj,
                                           RequiredPrivileges requiredPrivs, EnumSet<SQLPrivTypeGrant> ownerGrants) {
        // Admin rights, whether held as owner or found by `checkPermission`, clear every
        // requirement at once. Otherwise each required privilege is checked on its own, and each
        // check may make a separate ABAC and service call. Example: with SELECT and INSERT
        // required and only SELECT granted, the result is [INSERT].
        List<SQLPrivTypeGrant> missingPrivs = new ArrayList<>();
        boolean isAdmin = ownerGrants.contains(SQLPrivTypeGrant.ADMIN_PRIV) ||
                checkPermission(username, hiveObj, SQLPrivTypeGrant.ADMIN_PRIV);
        if (isAdmin)
            return missingPrivs;
        for (SQLPrivTypeGrant priv : requiredPrivs.getRequiredPrivilegeSet()) {
            if (ownerGrants.contains(priv) || checkPermission(username, hiveObj, priv))
                continue;
            missingPrivs.add(priv);
        }
        return missingPrivs;
    }

    /**
     * Find the privileges <i>userName</i> doesn't hold according to Guardian and POSIX ACL
     *
     * @param filePath       the HDFS path to be authorized
     * @param conf           the hive session conf
     * @param userName       the user to be authorized
     * @param requiredPrivs  the required privileges to find for <i>username</i>
     * @return the privileges denote <i>username</i> not hold yet
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    Collection<SQLPrivTypeGrant> findMissingFSPrivs(Path filePath, HiveConf conf,
                                                    String userName, RequiredPrivileges requiredPrivs)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Sources are tried in a fixed order, and each step returns as soon as nothing is missing:
        // HDFS ACCESS (mandatory), POSIX ACL, global HDFS ADMIN, global plus root-path grants,
        // then grants on the path's ancestors. Privileges found at each step accumulate in
        // `fsPrivs`.
        if (StringUtils.isEmpty(this.dependentHdfsComponent)){
            LOG.error("Cannot obtain HDFS component name. Failed to find missing privileges on HDFS");
            // An empty result means nothing is reported missing, so without an HDFS component name
            // no file-system privileges are enforced here.
            return Collections.emptyList();
        }

        // Global ACCESS on the HDFS component is required before any path is looked at; without it
        // the whole operation is rejected with an exception rather than a list of missing
        // privileges.
        if(!checkGlobalPerm(userName, this.dependentHdfsComponent, "ACCESS")) {
            String errMsg = "Access denied by Guardian service, user " + userName
                    + " has no permission ACCESS"
                    + " to dependent HDFS service: " + this.dependentHdfsComponent;
            throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg);
        }

        RequiredPrivileges fsPrivs = new RequiredPrivileges();
        //Obtain POSIX ACL privileges from user
        RequiredPrivileges posixAclPrivs = SQLAuthorizationUtils.getPrivilegesFromFS(filePath, conf, userName);
        // `fsPrivs` starts from the ACL-derived privileges, and later steps add to it without
        // clearing it.
        fsPrivs.addAll(posixAclPrivs.getRequiredPrivilegeSet().toArray(new SQLPrivTypeGrant[0]));

        //Only check if the authorization is granted if missing the privileges from POSIX ACL
        Collection<SQLPrivTypeGrant> missingPrivs = requiredPrivs.findMissingPrivs(fsPrivs, true);
        if (CollectionUtils.isEmpty(missingPrivs)) {
             return Collections.emptyList();
        }

        //Check global Hdfs privileges
        if (checkGlobalPerm(userName, this.dependentHdfsComponent, ADMIN_PERM)) {
            // Global ADMIN on the HDFS component satisfies every required privilege, so the
            // per-path lookups are skipped.
            return Collections.emptyList();
        }

        //Obtain Guardian-like HDFS privileges without path
        RequiredPrivileges guardianPrvis = getHdfsRootPrivilegesFromGuardian(userName);
        // Adds global and root-path grants, mapped through `perm2SQLPrivTypeGrant`, on top of the
        // ACL privileges.
        fsPrivs.addAll(guardianPrvis.getRequiredPrivilegeSet().toArray(new SQLPrivTypeGrant[0]));
        missingPrivs = requiredPrivs.findMissingPrivs(fsPrivs, true);
        if (CollectionUtils.isEmpty(missingPrivs)) {
            return Collections.emptyList();
        }

        //Obtain privileges from sub-tree
        guardianPrvis = getHdfsPrivilegesFromGuardian(filePath, userName);
        // Last step: grants on the path itself or any ancestor below root; whatever is still
        // missing after this is returned to the caller.
        fsPrivs.addAll(guardianPrvis.getRequiredPrivilegeSet().toArray(new SQLPrivTypeGrant[0]));
        return requiredPrivs.findMissingPrivs(fsPrivs, true);
    }

    /**
     * Single global-level check on any component. Client errors are logged only at debug level and
     * count as denied.
     */
    private boolean checkGlobalPerm(String user, String component, String action) {
        boolean access = false;
        PermissionVo permissionVo = new PermissionVo(component, PermUtil.global(), action);
        try {
            access = guardianClient.checkAccess(user, permissionVo);
        } catch (GuardianClientException e) {
            LOG.debug("Error happens when checking permissions {} in Guardian service: ", permissionVo, e);
        }
        return access;
    }


    /**
     * Non-heritable form, used by every role-based check in this class.
     */
    private List<PermissionVo> sqlPrivTypeGrant2Perm(List<String> dataSource, SQLPrivTypeGrant priv) {
        return sqlPrivTypeGrant2Perm(dataSource, priv, false);
    }

    private List<PermissionVo> sqlPrivTypeGrant2Perm(List<String> dataSource, SQLPrivTypeGrant priv, boolean heritable) {
        // ADMIN and OWNER both become one ADMIN entry, so ownership as a privilege is proven only
        // by admin rights at that level.
        if (priv == SQLPrivTypeGrant.ADMIN_PRIV || priv == SQLPrivTypeGrant.OWNER_PRIV) {
            return Collections.singletonList(new PermissionVo(component, dataSource, ADMIN_PERM));
        }
        // A with-grant privilege yields the grantable form of the privilege plus an ADMIN
        // alternative on the same data source.
        if (priv.isWithGrant()) {
            return Arrays.asList(new PermissionVo(component, dataSource, priv.getPrivType().name(), heritable, priv.isWithGrant(), false),
                    new PermissionVo(component, dataSource, ADMIN_PERM));
        }
        // A plain privilege yields one entry with the grantable flag false, named after the
        // privilege type.
        return Collections.singletonList(new PermissionVo(component, dataSource, priv.getPrivType().name(), heritable, priv.isWithGrant(), false));
    }

    /**
     * Comvert PermissionVo to HivePrivilege
     * @param permVo the permission to be converted
     * @return hive privileges
     */
    private SQLPrivTypeGrant[] perm2SQLPrivTypeGrant(PermissionVo permVo) {
        // Maps one service permission to Hive grants. READ gives SELECT; WRITE gives SELECT,
        // DELETE, INSERT and CREATE; a grantable permission adds the with-grant form of each.
        // Example: grantable WRITE yields eight grants.
        List<SQLPrivTypeGrant> privs = new ArrayList<>();
        if (permVo.getAction().equalsIgnoreCase(FsAction.READ.name())) {
            privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.SELECT, false));
            if (permVo.isGrantable()) {
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.SELECT, true));
            }
        } else if (permVo.getAction().equalsIgnoreCase(FsAction.WRITE.name())) {
            // Add inceptor refined privileges for inceptor
            privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.SELECT, false));
            privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.DELETE, false));
            privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.INSERT, false));
            privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.CREATE, false));
            if (permVo.isGrantable()) {
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.SELECT, true));
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.DELETE, true));
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.INSERT, true));
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(SQLPrivilegeType.CREATE, true));
            }
        } else if (permVo.getAction().equalsIgnoreCase(ADMIN_PERM)) {
            privs.add(SQLPrivTypeGrant.ADMIN_PRIV);
        } else if (permVo.getAction().equalsIgnoreCase(OWNER_PERM)) {
            privs.add(SQLPrivTypeGrant.OWNER_PRIV);
        } else {
            try {
                // Unlike the case-insensitive branches above, `Enum.valueOf` needs the exact
                // constant spelling. An unknown action throws and is caught, so that permission
                // maps to no grants.
                SQLPrivilegeType priv = Enum.valueOf(SQLPrivilegeType.class, permVo.getAction());
                privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(priv, false));
                if (permVo.isGrantable()) {
                    privs.add(SQLPrivTypeGrant.getSQLPrivTypeGrant(priv, true));
                }
            } catch (RuntimeException r) {
                // do nothing
            }
        }
        return privs.toArray(new SQLPrivTypeGrant[0]);
    }


    /**
     * Get user privileges to hive object from guardian
     *
     * @param obj      the HiveObject which exists in guardian inceptor component hierarchy.
     * @param username the username to get privileges
     * @return hive privileges of the object
     */
    RequiredPrivileges getPrivileges(HivePrivilegeObject obj, String username) throws HiveAuthzPluginException {
        // Collects grants at the global level, at the database for tables and views, and on the
        // object itself. Each lookup goes through the permission cache without subtree, and any
        // failure aborts with a plugin exception rather than returning partial grants.
        List<String> globalDS = InceptorPermUtil.global();
        List<String> objDS = InceptorPermUtil.convert(obj);

        RequiredPrivileges privs = new RequiredPrivileges();
        List<List<String>> dataSources = new ArrayList<>();
        dataSources.add(globalDS);
        // Only table/view objects get their database level added here; other object types use just
        // global and the object itself.
        if (obj.getType() == HivePrivilegeObjectType.TABLE_OR_VIEW) {
            List<String> database = InceptorPermUtil.convertDatabase(obj.getDbname());
            dataSources.add(database);
        }
        dataSources.add(objDS);

        for (List<String> dataSource: dataSources) {
            try {
                List<PermissionVo> permVos = getPermissionsFromGuardian(username, this.component, dataSource, false);
                if (permVos != null) {
                    for (PermissionVo permVo : permVos) {
                        SQLPrivTypeGrant[] sqlPrivTypeGrant = perm2SQLPrivTypeGrant(permVo);
                        privs.addAll(sqlPrivTypeGrant);
                    }
                }

            } catch (Exception e) {
                LOG.error("Fail to obtain permission for component: {}, dataSource: {} for user: {}", component, dataSource, username, e);
                throw new HiveAuthzPluginException(e);
            }
        }

        // Ownership is resolved after the service lookups and adds OWNER_PRIV on top of them; the
        // timing is logged only at debug level.
        long startTime = System.nanoTime();
        if (PrivilegeObjectOwnerCache.INSTANCE.isOwner(username, Collections.emptyList(), obj)) {
            privs.addPrivilege(SQLPrivTypeGrant.OWNER_PRIV);
        }
        long endTime = System.nanoTime();
        LOG.debug("Time to check ownership cost {}ns for {}", (endTime - startTime), obj);

        return privs;
    }

    /**
     * Get user privileges to hive object from guardian
     *
     * @param obj      the HiveObject which exists in guardian inceptor component hierarchy.
     * @param username the username to get privileges
     * @param action the action to get privileges
     * @return list of the privileged child hivePrivilegeOBjects
     */
    List<String> getPrivilegedChildDatanodes(HivePrivilegeObject obj, String username, String action)
            throws HiveAuthzPluginException {
        // Names of the object's direct children on which the user holds `action`, taken from a
        // subtree lookup. Example: if the object's data source has 4 elements, only 5-element
        // grants count, and the element at index 4 is returned.
        List<String> dataSource = InceptorPermUtil.convert(obj);
        List<String> privilegedChildren = new ArrayList<>();
        int length = dataSource.size();
        int childLength = length + 1;
        int childIndex = childLength - 1;
        try {
            List<PermissionVo> permVos = getPermissionsFromGuardian(username, this.component, dataSource, true);
            if (permVos != null) {
                for (PermissionVo permVo : permVos) {
                    // Actions are compared case-insensitively, and deeper descendants are ignored
                    // because their data source length differs.
                    if (permVo.getAction().equalsIgnoreCase(action) && permVo.getDataSource().size() == childLength) {
                        privilegedChildren.add(permVo.getDataSource().get(childIndex));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to obtain permission for component: {}, dataSource: {} for user: {}", component, dataSource, username, e);
            throw new HiveAuthzPluginException(e);
        }
        return privilegedChildren;
    }

    // Get the global and root path privileges of user on HDFS
    private RequiredPrivileges getHdfsRootPrivilegesFromGuardian(String userName) {
        // Global HDFS grants and grants on the root path `/` are merged into one set. An exception
        // part way through is logged, and the privileges gathered so far are returned, so a failed
        // root lookup still keeps the global ones.
        RequiredPrivileges availPrivs = new RequiredPrivileges();
        try {
            //Obtain global HDFS privileges and convert to SQLPrivTypeGrant
            List<PermissionVo> permissions = getPermissionsFromGuardian(userName, this.dependentHdfsComponent,
                    PermUtil.global(), false);
            for (PermissionVo perm: permissions) {
                availPrivs.addAll(perm2SQLPrivTypeGrant(perm));
            }

            //Obtain root privileges with path adapter
            permissions = getPermissionsFromGuardian(userName, this.dependentHdfsComponent,
                    Arrays.asList("PATH", "/"), false);
            // ADMIN on the root path is not turned into ADMIN_PRIV; only the other actions on `/`
            // add privileges.
            for (PermissionVo perm: permissions) {
                //Ignore the AMDIN privileges since global ADMIN has been handle in the above lines
                if (!ADMIN_PERM.equalsIgnoreCase(perm.getAction())) {
                    availPrivs.addAll(perm2SQLPrivTypeGrant(perm));
                }
            }
        } catch (Exception e) {
            LOG.error("Fail to obtain root permissions of user {} with component {} from Guardian", userName,
                    this.dependentHdfsComponent, e);
        }
        return availPrivs;
    }


    // Get from guardian the permission set of user on this path
    private RequiredPrivileges getHdfsPrivilegesFromGuardian(Path filePath, String userName) {
        // The root path has depth 0 and returns nothing here, since root grants come from
        // `getHdfsRootPrivilegesFromGuardian`.
        RequiredPrivileges availPrivs = new RequiredPrivileges();
        if (filePath.depth() > 0) {
            // Trailing slashes are stripped below, except for a lone `/`, so `/user/hive/`
            // compares as `/user/hive`.
            String path = filePath.toUri().getPath();
            // normalize the path
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            try {
                // If depth == 1, the firstLevel is the path itself
                String firstLevel = filePath.depth() > 1 ? path.substring(0, StringUtils.ordinalIndexOf(path, "/", 2)) : path;
                // The subtree of the first-level directory is fetched once and filtered locally.
                // Example: `/user/hive/warehouse` has depth 3, the second slash is at index 5, so
                // `firstLevel` is `/user`; `/tmp` has depth 1 and is used as is.
                List<PermissionVo> candidates = getPermissionsFromGuardian(userName, this.dependentHdfsComponent,
                        PermUtil.convertHdfsPath(firstLevel), true);
                for (PermissionVo candidate : candidates) {
                    List<String> dataSource = candidate.getDataSource();
                    // ADMIN grants are skipped, as are data sources with two or fewer elements,
                    // because after removing the two leading elements no path segments would
                    // remain.
                    if (ADMIN_PERM.equalsIgnoreCase(candidate.getAction())
                            || !CollectionUtils.isNotEmpty(dataSource) || dataSource.size() <= 2) {
                        continue;
                    }
                    // The first two data source elements are dropped and the rest joined with
                    // slashes; for example, `[p0, p1, user, hive]` becomes `/user/hive`.
                    List<String> pathWithoutIndicator = candidate.getDataSource().subList(2, candidate.getDataSource().size());
                    String permPath = "/" + StringUtils.join(pathWithoutIndicator, "/");
                    // Only grants on the path itself or one of its ancestors apply; a grant on a
                    // deeper descendant is not used for the parent path.
                    if (isPathWithin(path, permPath)) {
                        availPrivs.addAll(perm2SQLPrivTypeGrant(candidate));
                    }
                }
            } catch (Exception e) {
                LOG.error("Fail to obtain permissions of user {} with component {} from Guardian", userName,
                        this.dependentHdfsComponent, e);
            }
        }
        return availPrivs;
    }

    // Whether path equals permPath or lies below it, matching whole path components
    private static boolean isPathWithin(String path, String permPath) {
        // Matches on whole path segments. `/user/hive` is within `/user`, but `/user2` is not,
        // because the prefix tested is `/user/`. A `permPath` of `/` matches every absolute path.
        if (path.equals(permPath)) {
            return true;
        }
        String prefix = permPath.endsWith("/") ? permPath : permPath + "/";
        return path.startsWith(prefix);
    }

    /**
     * Loads through the cache, so each distinct key reaches the service at most once per expiry
     * window. Checked loader failures arrive wrapped in `ExecutionException`. The data source list
     * is part of the key and compared by content, so it must not be changed after the call.
     */
    private List<PermissionVo> getPermissionsFromGuardian(final String username, final String component,
                                                          final List<String> dataSource, final boolean subtree)
            throws ExecutionException {
        return userPermissionCache.get(new PermQuadruple(username, component, dataSource, subtree),
                new Callable<List<PermissionVo>>() {
                    @Override
                    public List<PermissionVo> call() throws GuardianClientException {
                        LOG.info("Fetching permissions from Guardian. User: {}, component: {}, dataSource: {}, subtree: {} ",
                                username, component, dataSource, subtree);
                        long currentTime = System.currentTimeMillis();
                        List<PermissionVo> permissions = guardianClient
                                .userPermissions(username, component, dataSource, subtree);
                        LOG.info("Permission fetching cost: {}ms", System.currentTimeMillis() - currentTime);
                        return permissions;
                    }
                });
    }


    /**
     * Finds if user has all the required privileges on an object to be granted (roles) for
     * 1) he/she has as enough privileges to grant to others
     * 2) object exists
     * Throws exception if the conditions are not satisfied
     *
     * @param userName      the username to be authorized
     * @param hivePrivileges    the privileges to grant to others
     * @param hivePrivObject    the object which privilege need to be checked
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    void authorizeGrant(String userName, List<HivePrivilege> hivePrivileges, HivePrivilegeObject hivePrivObject)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Global admins may grant anything without further checks; through `checkGlobalPermission`
        // this may be decided by ABAC.
        if (checkGlobalPermission(userName, SQLPrivTypeGrant.ADMIN_PRIV)) {
            return;
        }

        // Each privilege to be granted is required in its with-grant form. Example: granting
        // SELECT needs SELECT WITH GRANT, which `perm2SQLPrivTypeGrant` produces only from a
        // grantable permission, or via admin or owner rights.
        RequiredPrivileges reqPrivs = new RequiredPrivileges();
        for (HivePrivilege hivePriv : hivePrivileges) {
            // All the privilege granted to others need to have the premise that grant to others
            reqPrivs.addPrivilege(hivePriv.getName(), true);
        }
        // Available grants combine global, database and object permissions plus ownership, all
        // gathered by `getPrivileges`.
        RequiredPrivileges availPrivs = getPrivileges(hivePrivObject, userName);
        List<String> deniedMessages = new ArrayList<>();
        Collection<SQLPrivTypeGrant> missingPrivs = reqPrivs.findMissingPrivs(availPrivs, false);
        SQLAuthorizationUtils.addMissingPrivMsg(missingPrivs, hivePrivObject, deniedMessages);
        // Throws an access-control exception naming the missing privileges when `deniedMessages`
        // is not empty; otherwise returns quietly.
        SQLAuthorizationUtils.assertNoDeniedPermissions(new HivePrincipal(userName, HivePrincipalType.USER),
                HiveOperationType.GRANT_PRIVILEGE, deniedMessages);
    }


    /**
     * Goes through `checkGlobalPermission`, so ABAC can decide here, unlike `hasAdminRole`, which
     * asks the role-based service directly.
     */
    boolean isUserAdmin(String userName) {
        return checkGlobalPermission(userName, SQLPrivTypeGrant.ADMIN_PRIV);
    }


    /**
     * Produces one string per quota, in input order. A missing quota or a missing `spaceQuota`
     * property reads as `unlimited`, and the first client failure aborts the whole list.
     */
    List<String> showQuota(List<QuotaVo> quotaVos) throws HiveAuthzPluginException {
        List<String> result = new ArrayList<>();
        for(QuotaVo quotaVo: quotaVos) {
            try {
                quotaVo = guardianClient.readQuota(quotaVo);
                if (quotaVo == null || quotaVo.getProperties().get("spaceQuota") == null) {
                    result.add("unlimited");
                } else {
                    result.add(spaceQuotaToString(((Number) quotaVo.getProperties().get("spaceQuota")).longValue()));
                }
            } catch (GuardianClientException e) {
                LOG.error("Failed to read quota {}", quotaVo);
                throw new HiveAuthzPluginException(e);
            }
        }
        return result;
    }

    /**
     * Role names from the service in the order returned; a null list gives an empty result.
     */
    List<String> getAllRoles() throws HiveAuthzPluginException {
        List<String> roles = new ArrayList<>();
        try {
            List<RoleVo> roleVos = guardianClient.getRoles();
            if (roleVos != null) {
                for (RoleVo roleVo : roleVos) {
                    roles.add(roleVo.getRoleName());
                }
            }
            return roles;
        } catch (GuardianClientException e) {
            LOG.error("Failed to list all roles", e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Uses the cached user, so role changes appear only after cache expiry. An unknown user (null)
     * yields an empty list, and global ADMIN on the component adds an `ADMIN` entry.
     */
    List<String> getRoles(String userName) throws HiveAuthzPluginException {
        List<String> roles = new ArrayList<>();
        try {
            UserVo userVo = getUserInternal(userName);
            if (userVo != null) {
                if (userVo.getRoles() != null) {
                    roles.addAll(userVo.getRoles());
                }
                // This admin check is not cached and runs on every call for a known user.
                if (hasAdminRole(userName)) {
                    roles.add(ADMIN_PERM);
                }
            }
            return roles;
        } catch (Exception e) {
            LOG.error("Failed to read user: {}", userName, e);
            throw new HiveAuthzPluginException(e);
        }
    }


    /**
     * Role-based global ADMIN check built by `InceptorPermUtil.global`; unlike `checkGlobalPerm`,
     * a client failure is raised as a plugin exception instead of counting as denied.
     */
    boolean hasAdminRole(String userName) throws HiveAuthzPluginException {
        try {
            return guardianClient.checkAccess(userName, InceptorPermUtil.global(component, ADMIN_PERM));
        } catch (GuardianClientException e) {
            LOG.error("Failed to check access with Guardian", e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Picks one of three service queries by principal and object type, then keeps records with a
     * name. When a principal name is given, only records matching both that name and that
     * principal type are kept. Grantor is reported as `N/A`, with time 0.
     */
    List<HivePrivilegeInfo> listPrivilege(String principalName, HivePrincipalType principalType, HivePrivilegeObject privObj) throws HiveAuthzPluginException {
        List<HivePrivilegeInfo> privInfos = new ArrayList<>();
        List<String> dataSource = InceptorPermUtil.convert(privObj);
        try {
            List<EntityPermissionVo> epVos;
            // Java binds `&&` tighter than `||`: the global search runs for a GLOBAL object, or
            // for a null name together with a null object type.
            if (principalName == null && privObj.getType() == null || privObj.getType() == HivePrivilegeObjectType.GLOBAL) { // by global permission
                epVos = guardianClient.searchPermissions(component, InceptorPermUtil.global());
            } else if (privObj.getType() == null) { // by principal name
                // Principal search with a null object type covers all of this component's
                // permissions for that principal.
                epVos = guardianClient.searchPermissions(principalName, convert(principalType), component, null, true);
            } else { // by component and privilege object
                epVos = guardianClient.searchPermissions(component, dataSource);
            }
            for (EntityPermissionVo epVo : epVos) {
                if (StringUtils.isEmpty(epVo.getName())) {
                    continue;
                }
                // An empty principal name keeps every named record; otherwise both the name and
                // the converted principal type must match.
                if (StringUtils.isEmpty(principalName) || (principalName.equals(epVo.getName()) && convert(epVo.getPrincipalType()) == principalType)) {
                    HivePrincipal principal = new HivePrincipal(epVo.getName(), convert(epVo.getPrincipalType()));
                    HivePrivilege priv = new HivePrivilege(epVo.getPermissionVo().getAction(), null);
                    HivePrivilegeObject targetObj = InceptorPermUtil.convertFromDataSource(epVo.getPermissionVo().getDataSource());
                    boolean grantOption = epVo.getPermissionVo().isGrantable();
                    HivePrivilegeInfo privInfo = new HivePrivilegeInfo(principal, priv, targetObj,
                            new HivePrincipal("N/A", HivePrincipalType.USER), grantOption, 0);
                    privInfos.add(privInfo);
                }
            }
            return privInfos;
        } catch (GuardianClientException e) {
            LOG.error("Failed to search permissions for {} of {}: {}", dataSource, principalType.name(), principalName);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Lists the principals holding `roleName`: users, groups and child roles, each reported
     * without grant option.
     */
    List<HiveRoleGrant> getPrincipalGrantInfoForRole(String roleName) throws HiveAuthzPluginException {
        List<HiveRoleGrant> roleGrants = new ArrayList<>();
        try {
            RoleVo roleVo = guardianClient.getRole(roleName);
            if (roleVo.getUsers() != null) {
                for (String user : roleVo.getUsers()) {
                    HiveRoleGrant roleGrant = getHiveRoleGrant(roleName, user, PrincipalType.USER.name());
                    roleGrants.add(roleGrant);
                }
            }
            if (roleVo.getGroups() != null) {
                for (String group : roleVo.getGroups()) {
                    HiveRoleGrant roleGrant = getHiveRoleGrant(roleName, group, PrincipalType.GROUP.name());
                    roleGrants.add(roleGrant);
                }
            }
            if (roleVo.getChildren() != null) {
                for (String role : roleVo.getChildren()) {
                    HiveRoleGrant roleGrant = getHiveRoleGrant(roleName, role, PrincipalType.ROLE.name());
                    roleGrants.add(roleGrant);
                }
            }
            return roleGrants;
        } catch (GuardianClientException e){
            LOG.error("Failed to get role for role {}", roleName, e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Inverse of `getPrincipalGrantInfoForRole`: for a user or group, its roles; for a role, its
     * parent roles, each with this role as principal. Types not matched below give an empty list,
     * and users are read directly rather than through `userCache`.
     */
    List<HiveRoleGrant> getRoleGrantInfoForPrincipal(HivePrincipal principal) throws HiveAuthzPluginException {
        List<HiveRoleGrant> roleGrants = new ArrayList<>();
        if (principal == null) {
            return roleGrants;
        }
        try {
            switch (principal.getType()) {
                case USER:
                    UserVo userVo = guardianClient.getUser(principal.getName());
                    if (userVo.getRoles() != null) {
                        for (String role: userVo.getRoles()){
                            roleGrants.add(getHiveRoleGrant(role, userVo.getUserName(), PrincipalType.USER.name()));
                        }
                    }
                    break;
                case GROUP:
                    GroupVo groupVo = guardianClient.getGroup(principal.getName());
                    if (groupVo.getRoles() != null) {
                        for (String role: groupVo.getRoles()){
                            roleGrants.add(getHiveRoleGrant(role, groupVo.getGroupName(), PrincipalType.GROUP.name()));
                        }
                    }
                    break;
                case ROLE:
                    RoleVo roleVo = guardianClient.getRole(principal.getName());
                    if (roleVo.getParents() != null) {
                        for (String role: roleVo.getParents()){
                            roleGrants.add(getHiveRoleGrant(role, roleVo.getRoleName(), PrincipalType.ROLE.name()));
                        }
                    }
                    break;
                default:
                    break;
            }
            return roleGrants;
        } catch (GuardianClientException e){
            LOG.error("Failed to get role for {}: {}", principal.getType().name(), principal.getName(), e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * A user with global ADMIN, or any table-level privilege at the global level, sees the input
     * list unchanged. Otherwise the result comes only from the service's authorized nodes,
     * lower-cased and deduplicated through a set, so it is not intersected with `dbs` and has no
     * defined order.
     */
    List<String> filterDatabaseByPrivileges(String username, List<String> dbs) throws HiveAuthzPluginException {
        try {
            List<String> dataSourceOfGlobal = InceptorPermUtil.global();
            List<PermissionVo> permVos = new ArrayList<>();

            // One global ADMIN entry plus one global entry per type in `ALL_ON_TABLE`; any one of
            // them passing returns every database.
            permVos.add(new PermissionVo(this.component, dataSourceOfGlobal, ADMIN_PERM));
            for (GuardianSQLPrivilegeType privilegeType: GuardianSQLPrivilegeType.ALL_ON_TABLE) {
                permVos.add(new PermissionVo(this.component, dataSourceOfGlobal, privilegeType.name()));
            }

            if (guardianClient.checkAnyAccess(username, permVos)) {
                return dbs;
            }

            List<String> authorizedDbs =
                    guardianClient.userAuthorizedDataNodes(username, this.component,
                            Collections.singletonList("TABLE_OR_VIEW"), null, null);

            Set<String> authorizedDbSet = new HashSet<>();
            if (CollectionUtils.isNotEmpty(authorizedDbs)) {
                for (String db : authorizedDbs) {
                    authorizedDbSet.add(db.toLowerCase());
                }
            }
            return new ArrayList<>(authorizedDbSet);
        } catch (GuardianClientException e) {
            LOG.error("Fail to filter databases by privileges from Guardian with user: [{}] ",username, e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Same pattern as the database filter, with database-level ADMIN and table privileges also
     * letting every table through. Otherwise the service supplies the authorized names under the
     * database, lower-cased and deduplicated, without checking them against `tables`.
     */
    List<String> filterTablesByPrivileges(String username, String dbName, List<String> tables) throws HiveAuthzPluginException {
        try {
            List<String> dataSourceOfGlobal = InceptorPermUtil.global();
            List<String> dataSourceOfDb = InceptorPermUtil.convertDatabase(dbName);
            List<PermissionVo> permVos = new ArrayList<>();

            permVos.add(new PermissionVo(this.component, dataSourceOfGlobal, ADMIN_PERM));
            permVos.add(new PermissionVo(this.component, dataSourceOfDb, ADMIN_PERM));
            for (GuardianSQLPrivilegeType privilegeType: GuardianSQLPrivilegeType.ALL_ON_TABLE) {
                permVos.add(new PermissionVo(this.component, dataSourceOfGlobal, privilegeType.name()));
                permVos.add(new PermissionVo(this.component, dataSourceOfDb, privilegeType.name()));
            }

            // Global or database-wide rights show the caller's list as given, keeping its order
            // and case.
            if (guardianClient.checkAnyAccess(username, permVos)) {
                return tables;
            }

            List<String> authorizedTables =
                    guardianClient.userAuthorizedDataNodes(username, this.component, InceptorPermUtil.convertDatabase(dbName),null, null);

            Set<String> authorizedTableSet = new HashSet<>();
            if (CollectionUtils.isNotEmpty(authorizedTables)) {
                for (String table : authorizedTables) {
                    authorizedTableSet.add(table.toLowerCase());
                }
            }
            return new ArrayList<>(authorizedTableSet);
        } catch (GuardianClientException e) {
            LOG.error("Fail to filter tables by privileges from Guardian with user: [{}], dbName:[{}]",
                    username, dbName, e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Cache key for permission lookups; the data source list is held by reference and compared by
     * content.
     */
    private static class PermQuadruple {
        private String username;
        private String component;
        private List<String> dataSource;
        private boolean subtree;

        public PermQuadruple(String username, String component, List<String> dataSource, boolean subtree) {
            this.username = username;
            this.component = component;
            this.dataSource = dataSource;
            this.subtree = subtree;
        }

        /**
         * Equality covers all four fields, so the same path fetched with and without subtree gets
         * separate cache entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PermQuadruple that = (PermQuadruple) o;
            return Objects.equals(username, that.username) &&
                    Objects.equals(component, that.component) &&
                    Objects.equals(dataSource, that.dataSource) &&
                    Objects.equals(subtree, that.subtree);
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, component, dataSource, subtree);
        }

    }

    /**
     * Service principal type to Hive's; null stays null and any other value becomes UNKNOWN.
     */
    private HivePrincipalType convert(PrincipalType princType) {
        if (princType == null) return null;
        switch (princType) {
            case USER: return HivePrincipalType.USER;
            case GROUP: return HivePrincipalType.GROUP;
            case ROLE: return HivePrincipalType.ROLE;
            default: return HivePrincipalType.UNKNOWN;
        }
    }

    /**
     * Hive principal type to the service's; UNKNOWN and other values give null, which
     * `listPrivilege` passes on to the principal search.
     */
    private PrincipalType convert(HivePrincipalType princType) {
        if (princType == null) return null;
        switch (princType) {
            case USER: return PrincipalType.USER;
            case GROUP: return PrincipalType.GROUP;
            case ROLE: return PrincipalType.ROLE;
            default: return null;
        }
    }


    /**
     * Role grant with fixed details: no grant option, time 0 and grantor `N/A`, since these fields
     * are not filled from the service.
     */
    private HiveRoleGrant getHiveRoleGrant(String roleName, String princName, String princType) {
        HiveRoleGrant roleGrant = new HiveRoleGrant();
        roleGrant.setRoleName(roleName);
        roleGrant.setPrincipalName(princName);
        roleGrant.setPrincipalType(princType);
        roleGrant.setGrantOption(false);
        roleGrant.setGrantTime(0);
        roleGrant.setGrantor("N/A");
        roleGrant.setGrantor("N/A");
        return roleGrant;
    }

    /**
     * Convert a string such as 100K and 3.14T into a number of bytes
     */
    static long spaceQuotaToLong(String quota) {
        // The last character picks a power of 1024, matched case-insensitively, and the rest is
        // parsed as a decimal and truncated to a long. Example: `100K` gives 100*1024 = 102400,
        // and `1.5M` gives 1572864.
        char unit = quota.charAt(quota.length() - 1);
        double power;
        switch (String.valueOf(unit).toLowerCase()) {
            case "b": power = 0; break;
            case "k": power = 1; break;
            case "m": power = 2; break;
            case "g": power = 3; break;
            case "t": power = 4; break;
            default: power = 0;
        }
        long quotaNum = (long)(Double.parseDouble(quota.substring(0, quota.length() - 1)) * Math.pow(1024, power));
        return quotaNum;
    }

    /**
     * Convert Long into X.XXU formatted String
     */
    static String spaceQuotaToString(long quota) {
        // Moves up a unit while the whole-number quotient is at least 1000, dividing the original
        // value by 1024 to the unit index and stopping at TB. Example: 1048576 passes through 1024
        // KB and ends as `1.0 MB`; 1000 gives `0.9765625 KB`; 999 stays `999.0 B`.
        String units[] = {"B", "KB", "MB", "GB", "TB"};
        double quotient = (double)quota;
        long remainder = quota;
        int unitIndex = 0;
        while (remainder >= 1000 && unitIndex < 4) {
            unitIndex += 1;
            double denominator = Math.pow(1024, unitIndex);
            remainder = quota / (long)denominator;
            quotient = quota / denominator;
        }
        // The quotient is printed with `double` string conversion, with no rounding applied.
        return quotient + " " + units[unitIndex];
    }

    /**
     * Check if user has enough privileges to access resource
     *
     * @param priv        the privilege to check for
     * @param hiveOpType  the operationType to check for
     * @param hiveObject  the object to check for
     * @param username    the username to check for
     * @return the objects user has access
     * @throws HiveAuthzPluginException     Plugin failed. Throw no matter the user has permission to the object
     * @throws HiveAccessControlException   User does no have permission to the object
     */
    List<String> checkColPrivileges(SQLPrivTypeGrant priv, HiveOperationType hiveOpType,
                                    HivePrivilegeObject hiveObject, String username)
            throws HiveAuthzPluginException, HiveAccessControlException{
        // Returns the columns the user may use for `priv`. A null object gives an empty list, and
        // an object with no columns returns its column list as given, which may be null.
        if (hiveObject == null) {
            return Collections.emptyList();
        }
        List<String> allCols = hiveObject.getColumns();
        if (!CollectionUtils.isNotEmpty(allCols)) {
            return allCols;
        }
        // Non-column objects are not filtered here; every listed column is returned.
        if (hiveObject.getType() != HivePrivilegeObjectType.COLUMN) {
            return allCols;
        }

        String dbName = hiveObject.getDbname();
        String tableName = hiveObject.getObjectName();

        HivePrivilegeObject dbObj = new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE,
                dbName, null);
        HivePrivilegeObject tabObj = new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW,
                dbName, tableName);

        // Ownership of the database or table grants every column, and is checked before any
        // service call.
        if (PrivilegeObjectOwnerCache.INSTANCE.isOwner(username, Collections.emptyList(), dbObj) ||
                PrivilegeObjectOwnerCache.INSTANCE.isOwner(username, Collections.emptyList(), tabObj)) {
            return allCols;
        }

        // ADMIN or the requested privilege at the global, database or table level grants every
        // column; two service calls may be made here.
        if (checkColPermissionFromParents(username, dbName, tableName, SQLPrivTypeGrant.ADMIN_PRIV) ||
                checkColPermissionFromParents(username, dbName, tableName, priv))
                return allCols;

        // Column grants come from the direct children holding the privilege type's name. None at
        // all is a denial with `ERROR_20388` rather than an empty result.
        List<String> priviCols = getPrivilegedChildDatanodes(hiveObject, username, priv.getPrivType().toString());
        if (!CollectionUtils.isNotEmpty(priviCols)) {
            String errMsg = "Permission denied: Principal [name=" + username +
                    ", type=USER] does not have following privileges for operation " + hiveOpType +
                    " [[" + priv.getPrivType() + "] on " + hiveObject + "for user " + username;
            LOG.error(errMsg);
            throw new HiveAccessControlException(ErrorMsg.ERROR_20388, errMsg);
        } else {
            // Keeps only requested columns that are granted, with a case-sensitive match. Example:
            // columns [a, b, c] with grants on [b, c, x] returns [b, c]; no overlap throws the
            // same error code.
            List<String> retCols = new ArrayList<>(allCols);
            retCols.retainAll(priviCols);
            if (!CollectionUtils.isNotEmpty(retCols)) {
                String errMsg = "Permission denied: Principal [name=" + username +
                        ", type=USER] does not have following privileges for operation " + hiveOpType +
                        " [[SELECT] on ANY COLUMNS of Object \n[name=" + dbName + "." + tableName + "]]";
                LOG.error(errMsg);
                throw new HiveAccessControlException(ErrorMsg.ERROR_20388, errMsg);
            }
            return retCols;
        }
    }

    /**
     * Group names from the service in the order returned; a null list gives an empty result.
     */
    List<String> getAllGroups() throws HiveAuthzPluginException {
        List<String> groups = new ArrayList<>();
        try {
            List<GroupVo> groupVos = guardianClient.getGroups();
            if (groupVos != null) {
                for (GroupVo groupVo : groupVos) {
                    groups.add(groupVo.getGroupName());
                }
            }
            return groups;
        } catch (GuardianClientException e) {
            LOG.error("Failed to list all groups", e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Groups come from the cached user, so membership changes appear only after expiry, and an
     * unknown user gives an empty list.
     */
    List<String> getGroups(String userName) throws HiveAuthzPluginException {
        List<String> groups = new ArrayList<>();
        try {
            UserVo userVo = getUserInternal(userName);
            if (userVo != null) {
                if (userVo.getGroups() != null) {
                    groups.addAll(userVo.getGroups());
                }
            }
            return groups;
        } catch (Exception e) {
            LOG.error("Failed to read user: {}", userName, e);
            throw new HiveAuthzPluginException(e);
        }
    }


    /**
     * Loads through `userCache`. A client failure reaches callers wrapped in `ExecutionException`,
     * which they catch as a general `Exception`.
     */
    private UserVo getUserInternal(final String username) throws ExecutionException {
        return userCache.get(username, new Callable<UserVo>() {
            @Override
            public UserVo call() throws Exception {
                return guardianClient.getUser(username);
            }
        });
    }
}
