/*
 * Carries out one engine session's authorization statements against the Guardian server. Privilege
 * grants and revokes are expanded, checked with GuardianAuthorizer.authorizeGrant, split into one
 * permission per principal, privilege and column, and sent one at a time through the admin client.
 * Role, quota and user changes first pass requireAdmin. Listings and filters mostly hand off to
 * GuardianAuthorizer, but function filters first ask the client for a broad grant. The component
 * fixed in the constructor is set into the client configuration and into every PermissionVo and
 * QuotaVo built here, and currentRoles is written by setCurrentRole and read by
 * getCurrentRoleNames.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveMetastoreClientFactory;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePermissionInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveRoleGrant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guardian's access control for one engine session. The session user's right to grant, revoke,
 * manage roles, quotas and users is decided by GuardianAuthorizer; the change itself is written to
 * the Guardian server through the admin client. Listings and filters come from GuardianAuthorizer.
 * FACL, row and column permissions have no counterpart in Guardian and are refused.
 */
public class GuardianHiveAccessController {
    private static final Logger LOG = LoggerFactory.getLogger(GuardianHiveAccessController.class);

    private static final String ALL = "ALL";
    private static final String NONE = "NONE";
    private static final String ADMIN_PERM = "ADMIN";
    private static final String EXEC_FUNC_PERM = "EXEC_FUNC";
    private static final String SPACE_QUOTA = "spaceQuota";

    /**
     * The user name is read from here on each call, so every check uses whoever the provider
     * reports at that moment.
     */
    private final HiveAuthenticationProvider authenticator;
    private final GuardianAuthorizer guardianAuthorizer;
    private final GuardianClient guardianClient;
    private final GuardianAdmin guardianAdmin;
    /**
     * Resolved once in the constructor; every permission and quota this class builds carries it,
     * and requireAdmin's message names it.
     */
    private final String component;
    // The roles chosen by SET ROLE; null means all roles of the user.
    private List<String> currentRoles;

    public GuardianHiveAccessController(HiveMetastoreClientFactory metastoreClientFactory, HiveConf conf,
                                        GuardianConfiguration guardianConf, HiveAuthenticationProvider authenticator,
                                        HiveAuthzSessionContext ctx) throws HiveAuthzPluginException {
        this.authenticator = authenticator;
        this.guardianAuthorizer = GuardianAuthorizer.getInstance(conf, guardianConf);
        // The same component GuardianAuthorizer works on: the metastore's id, else the service's.
        String metaStoreServiceId = conf.get("hive.metastore.service.id");
        // Example: with hive.metastore.service.id set to ms1 the component is ms1; with neither id
        // set it is the Guardian configuration's component, or that setting's default.
        String serviceId = conf.get("hive.service.id");
        if (StringUtils.isEmpty(serviceId)) {
            serviceId = guardianConf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                    GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
        }
        this.component = StringUtils.isNotEmpty(metaStoreServiceId) ? metaStoreServiceId : serviceId;
        // The resolved component is set on a separate configuration built from guardianConf, so
        // the client and the admin client both work on that component.
        GuardianConfiguration clientConf = new GuardianConfiguration(guardianConf);
        clientConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
        try {
            this.guardianClient = GuardianClientFactory.getInstance(clientConf);
            this.guardianAdmin = GuardianAdminFactory.getInstance(clientConf);
        } catch (GuardianClientException e) {
            // Failing to build either client aborts construction, so no controller exists without
            // both clients.
            throw new HiveAuthzPluginException(e, "Fail to initialize Guardian Admin when initializing Guardian AccessController",
                    ErrorMsg.GENERIC_ERROR);
        }
    }

    public void grantPrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                                HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // ALL is expanded before the check so authorizeGrant sees the concrete privileges ALL
        // stands for.
        List<HivePrivilege> privileges = expandPrivileges(hivePrivileges, hivePrivObject);
        // Runs before any write, so a refusal thrown here leaves nothing granted.
        guardianAuthorizer.authorizeGrant(currentUser(), privileges, hivePrivObject);
        try {
            // Each permission is its own grant call; an error partway stops the loop with the
            // earlier permissions already granted.
            for (EntityPermissionVo entityPerm : toEntityPermissions(hivePrincipals, privileges, hivePrivObject, grantOption)) {
                guardianAdmin.grant(entityPerm);
            }
        } catch (GuardianClientException e) {
            LOG.error("Failed to grant {} on {} to {}", privileges, hivePrivObject, hivePrincipals, e);
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * Revoking needs the same rights as granting.
     */
    public void revokePrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                                 HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        List<HivePrivilege> privileges = expandPrivileges(hivePrivileges, hivePrivObject);
        guardianAuthorizer.authorizeGrant(currentUser(), privileges, hivePrivObject);
        try {
            for (EntityPermissionVo entityPerm : toEntityPermissions(hivePrincipals, privileges, hivePrivObject, grantOption)) {
                // As with granting, each permission is its own call, so an error stops the loop
                // after the earlier revokes.
                guardianAdmin.revoke(entityPerm);
            }
        } catch (GuardianClientException e) {
            LOG.error("Failed to revoke {} on {} from {}", privileges, hivePrivObject, hivePrincipals, e);
            throw new HiveAuthzPluginException(e);
        }
    }

    public void createRole(String roleName, HivePrincipal adminGrantor)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Every role, quota and user change starts with this check, so a non-admin is refused
        // before the server is contacted.
        requireAdmin();
        try {
            guardianAdmin.addRole(new RoleVo(roleName));
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public void dropRole(String roleName) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        try {
            guardianAdmin.delRole(new RoleVo(roleName));
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public void grantRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption,
                          HivePrincipal grantorPrinc) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        try {
            for (HivePrincipal principal : hivePrincipals) {
                for (String role : roles) {
                    // Example: two principals and two roles make four assign calls, principal by
                    // principal.
                    guardianAdmin.assign(new EntityRoleVo(principal.getName(), convert(principal), role, true));
                }
            }
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public void revokeRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption,
                           HivePrincipal grantorPrinc) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        try {
            for (HivePrincipal principal : hivePrincipals) {
                for (String role : roles) {
                    // Unassigns each role from each principal, with the same EntityRoleVo shape
                    // that grantRole assigns with.
                    guardianAdmin.deassign(new EntityRoleVo(principal.getName(), convert(principal), role, true));
                }
            }
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    /**
     * A quota such as 10G on a database, or, without a database, on each principal's temporary
     * space. It is added, or replaces the one already there.
     */
    public void grantQuota(List<HivePrincipal> hivePrincipals, String quota, String database,
                           HivePrincipal grantorPrincipal) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        Map<String, Object> properties = new HashMap<>();
        // The quota text is turned into a long once; the same map then goes onto every QuotaVo, so
        // each principal gets the same limit.
        properties.put(SPACE_QUOTA, GuardianAuthorizer.spaceQuotaToLong(quota));
        try {
            for (QuotaVo quotaVo : toQuotas(hivePrincipals, database)) {
                // A non-null read means a quota already exists at that place, so it is updated
                // rather than added.
                boolean exists = guardianClient.readQuota(quotaVo) != null;
                quotaVo.setProperties(properties);
                if (exists) {
                    guardianAdmin.updateQuota(quotaVo);
                } else {
                    guardianAdmin.addQuota(quotaVo);
                }
            }
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public void revokeQuota(List<HivePrincipal> hivePrincipals, String quota, String database,
                            HivePrincipal grantorPrincipal) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        try {
            // Deletes every quota toQuotas names: the database's one, or each principal's
            // temporary-space one.
            for (QuotaVo quotaVo : toQuotas(hivePrincipals, database)) {
                guardianAdmin.deleteQuota(quotaVo);
            }
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public List<String> showQuota(HivePrincipal principal, String database)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // With a database the principal plays no part, since toQuotas then builds only the
        // database quota.
        return guardianAuthorizer.showQuota(toQuotas(Collections.singletonList(principal), database));
    }

    public void grantFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Each of these FACL, row and column operations throws the same GENERIC_ERROR exception
        // from unsupported().
        throw unsupported();
    }

    public void revokeFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public List<String> showFacl(HivePrincipal principal, String table)
            throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public void grantRowPermission(String tableName, String rowPermission, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public void revokeRowPermission(String tableName) throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public List<HivePermissionInfo> showPermission(String tableName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public void grantColumnPermission(String tableName, String columnName, String columnPermission,
                                      HivePrincipal grantorPrincipal) throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public void revokeColumnPermission(String tableName, String columnName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        throw unsupported();
    }

    public List<String> getAllRoles() throws HiveAuthzPluginException, HiveAccessControlException {
        return guardianAuthorizer.getAllRoles();
    }

    public List<HivePrivilegeInfo> showPrivileges(HivePrincipal principal, HivePrivilegeObject privObj)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // A null principal is passed on as null name and null type rather than being refused here.
        return principal == null
                ? guardianAuthorizer.listPrivilege(null, null, privObj)
                : guardianAuthorizer.listPrivilege(principal.getName(), principal.getType(), privObj);
    }

    /**
     * ALL selects every role of the user, NONE none; any other name must be one of the user's
     * roles (case ignored).
     */
    public void setCurrentRole(String roleName) throws HiveAuthzPluginException, HiveAccessControlException {
        if (ALL.equalsIgnoreCase(roleName)) {
            // Null, not a list: getCurrentRoleNames then fetches the user's roles anew on each
            // call.
            currentRoles = null;
            return;
        }
        if (NONE.equalsIgnoreCase(roleName)) {
            // An empty list means no roles, which differs from null, which means all roles.
            currentRoles = Collections.emptyList();
            return;
        }
        for (String role : guardianAuthorizer.getRoles(currentUser())) {
            if (role.equalsIgnoreCase(roleName)) {
                // Keeps the role's spelling as the server returns it; for example, SET ROLE
                // ANALYST with role analyst stores analyst.
                currentRoles = Collections.singletonList(role);
                return;
            }
        }
        // A name that matches none of the user's roles throws and leaves the previous selection in
        // place.
        throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR,
                "User " + currentUser() + " doesn't belong to role " + roleName);
    }

    public List<String> getCurrentRoleNames() throws HiveAuthzPluginException {
        // Example: after SET ROLE ALL a role granted later still appears, because the list is
        // fetched here, not stored.
        return currentRoles != null ? currentRoles : guardianAuthorizer.getRoles(currentUser());
    }

    public List<HiveRoleGrant> getPrincipalGrantInfoForRole(String roleName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        return guardianAuthorizer.getPrincipalGrantInfoForRole(roleName);
    }

    public List<HiveRoleGrant> getRoleGrantInfoForPrincipal(HivePrincipal principal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        return guardianAuthorizer.getRoleGrantInfoForPrincipal(principal);
    }

    /**
     * Guardian keeps nothing in the session configuration; the wrapper applies the SQL-standard
     * policy after this.
     */
    public void applyAuthorizationConfigPolicy(HiveConf hiveConf) throws HiveAuthzPluginException {
    }

    public List<String> filterDatabaseByPrivileges(List<String> dbs) throws HiveAuthzPluginException {
        return guardianAuthorizer.filterDatabaseByPrivileges(currentUser(), dbs);
    }

    public List<String> filterTablesByPrivileges(String dbName, List<String> tables) throws HiveAuthzPluginException {
        return guardianAuthorizer.filterTablesByPrivileges(currentUser(), dbName, tables);
    }

    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsByPrivileges(String dbName,
            List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException {
        // Listing and describing functions share one rule, so both return exactly what
        // filterExecutableFunctions keeps.
        return filterExecutableFunctions(dbName, functions);
    }

    /**
     * A function is described to those who may execute it.
     */
    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsForDesc(String dbName,
            List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException {
        return filterExecutableFunctions(dbName, functions);
    }

    public void createUser(String userName, String password) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        UserVo userVo = new UserVo(userName);
        // The password travels inside the UserVo passed to addUser.
        userVo.setUserPassword(password);
        try {
            guardianAdmin.addUser(userVo);
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public void dropUser(String userName) throws HiveAuthzPluginException, HiveAccessControlException {
        requireAdmin();
        try {
            guardianAdmin.delUser(new UserVo(userName));
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
    }

    public List<String> getAllGroups() throws HiveAuthzPluginException, HiveAccessControlException {
        return guardianAuthorizer.getAllGroups();
    }

    public List<String> getCurrentGroupNames() throws HiveAuthzPluginException {
        return guardianAuthorizer.getGroups(currentUser());
    }

    private String currentUser() {
        return authenticator.getUserName();
    }

    private void requireAdmin() throws HiveAccessControlException {
        // Admin status comes from GuardianAuthorizer for the current user; failing throws
        // HiveAccessControlException naming user and component.
        if (!guardianAuthorizer.isUserAdmin(currentUser())) {
            throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, "Permission denied: user " + currentUser()
                    + " has no permission ADMIN on Guardian service " + component);
        }
    }

    private HiveAuthzPluginException unsupported() {
        // Returned rather than thrown so callers can write throw unsupported(), which the compiler
        // sees as ending the method.
        return new HiveAuthzPluginException("Unsupported Operation.", ErrorMsg.GENERIC_ERROR);
    }

    /**
     * ALL becomes every privilege the object type supports; other names are checked and
     * upper-cased.
     */
    private List<HivePrivilege> expandPrivileges(List<HivePrivilege> hivePrivileges, HivePrivilegeObject hivePrivObject)
            throws HiveAuthzPluginException {
        // An object without a type is treated as GLOBAL when choosing what ALL expands to.
        HivePrivilegeObjectType type = hivePrivObject.getType() == null ? HivePrivilegeObjectType.GLOBAL : hivePrivObject.getType();
        List<HivePrivilege> privileges = new ArrayList<>();
        for (HivePrivilege hivePriv : hivePrivileges) {
            if (ALL.equalsIgnoreCase(hivePriv.getName())) {
                for (GuardianSQLPrivilegeType privType : GuardianSQLPrivilegeType.getAllPrivileges(type)) {
                    // Each expanded privilege keeps the columns given with ALL, so ALL on columns
                    // becomes every privilege on those columns.
                    privileges.add(new HivePrivilege(privType.name(), hivePriv.getColumns()));
                }
            } else {
                GuardianSQLPrivilegeType privType = GuardianSQLPrivilegeType.getRequirePrivilege(hivePriv.getName());
                privileges.add(new HivePrivilege(privType.name(), hivePriv.getColumns()));
            }
        }
        return privileges;
    }

    /**
     * One permission per principal and privilege, on the object or, for a privilege naming
     * columns, on each column.
     */
    private List<EntityPermissionVo> toEntityPermissions(List<HivePrincipal> hivePrincipals, List<HivePrivilege> privileges,
                                                         HivePrivilegeObject hivePrivObject, boolean grantOption) {
        List<EntityPermissionVo> entityPerms = new ArrayList<>();
        for (HivePrincipal principal : hivePrincipals) {
            for (HivePrivilege privilege : privileges) {
                List<List<String>> dataSources = new ArrayList<>();
                // Null and empty column lists both mean the privilege applies to the whole object.
                if (privilege.getColumns() == null || privilege.getColumns().isEmpty()) {
                    dataSources.add(InceptorPermUtil.convert(hivePrivObject));
                } else {
                    // Example: two principals, SELECT on columns a and b plus INSERT without
                    // columns, give three data sources each, six permissions in all.
                    for (String column : privilege.getColumns()) {
                        dataSources.add(InceptorPermUtil.convertColumn(hivePrivObject.getDbname(),
                                hivePrivObject.getObjectName(), column));
                    }
                }
                for (List<String> dataSource : dataSources) {
                    PermissionVo permVo = new PermissionVo(component, dataSource, privilege.getName(), false, grantOption, false);
                    entityPerms.add(new EntityPermissionVo(principal.getName(), convert(principal), permVo));
                }
            }
        }
        return entityPerms;
    }

    /**
     * With a database, the database's quota; without, the temporary-space quota of each principal.
     */
    private List<QuotaVo> toQuotas(List<HivePrincipal> hivePrincipals, String database) {
        List<QuotaVo> quotas = new ArrayList<>();
        if (StringUtils.isNotEmpty(database)) {
            // The database name is lower-cased, so Sales and sales name the same quota; an empty
            // name counts as absent.
            quotas.add(new QuotaVo(component, Arrays.asList("DATABASE", database.toLowerCase())));
        } else {
            for (HivePrincipal principal : hivePrincipals) {
                // Principal names are used as given, without case change, one temporary-space
                // quota per principal.
                quotas.add(new QuotaVo(component, Arrays.asList("TEMPORARY", principal.getName())));
            }
        }
        return quotas;
    }

    /**
     * All functions when the user holds ADMIN or EXEC_FUNC globally or on the function database,
     * else those the user may execute one by one.
     */
    private List<PLFuncNameInfoEqualityWrapper> filterExecutableFunctions(String dbName,
            List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException {
        // dbName must not be null; the lower-cased name is used for the data source, the node
        // lookup and the prefix strip.
        String db = dbName.toLowerCase();
        List<String> funcDbDataSource = InceptorPermUtil.convertFunctionDatabase(db);
        // Holding any one of these four permissions is enough to see every function in the
        // database.
        List<PermissionVo> permVos = Arrays.asList(
                new PermissionVo(component, InceptorPermUtil.global(), ADMIN_PERM),
                new PermissionVo(component, InceptorPermUtil.global(), EXEC_FUNC_PERM),
                new PermissionVo(component, funcDbDataSource, ADMIN_PERM),
                new PermissionVo(component, funcDbDataSource, EXEC_FUNC_PERM));
        try {
            if (guardianClient.checkAnyAccess(currentUser(), permVos)) {
                // The input list itself is returned, unchanged, when a broad grant is found.
                return functions;
            }
        } catch (GuardianClientException e) {
            throw new HiveAuthzPluginException(e);
        }
        // Otherwise the names under the function database that the user may execute are fetched,
        // and each function is matched against them.
        List<String> executable = guardianAuthorizer.getPrivilegedChildDatanodes(
                new HivePrivilegeObject(HivePrivilegeObjectType.FUNCTION, db, null), currentUser(), EXEC_FUNC_PERM);
        List<PLFuncNameInfoEqualityWrapper> result = new ArrayList<>();
        for (PLFuncNameInfoEqualityWrapper function : functions) {
            // The function's data source name is its display name without the database, lower-cased.
            String name = StringUtils.removeStart(function.getDisplayNameWithParamList().toLowerCase(), db + ".");
            // Example: in database sales, Sales.MyFunc(int) becomes myfunc(int) and is kept only
            // if that exact string is in the list.
            if (executable.contains(name)) {
                result.add(function);
            }
        }
        return result;
    }

    private PrincipalType convert(HivePrincipal principal) {
        // GROUP and ROLE map to their Guardian types; every other type, USER included, becomes
        // USER.
        switch (principal.getType()) {
            case GROUP: return PrincipalType.GROUP;
            case ROLE: return PrincipalType.ROLE;
            default: return PrincipalType.USER;
        }
    }
}
