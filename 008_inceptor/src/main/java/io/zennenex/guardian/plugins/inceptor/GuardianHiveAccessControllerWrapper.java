/*
 * Adapts Hive's HiveAccessController interface to a Guardian-backed controller. Most calls first
 * normalize their inputs, by validating principals through SQLAuthorizationUtils or lower-casing
 * role and user names, then forward to GuardianHiveAccessController and return its result
 * unchanged. A SQLStdHiveAccessController is built alongside it but is consulted only by
 * applyAuthorizationConfigPolicy, where both delegates apply their policy in turn. The only state
 * is the two delegates, created once in the constructor, and alterUser is rejected instead of
 * forwarded.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.common.conf.GuardianConfiguration;

import java.util.List;
import java.util.ListIterator;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessController;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveMetastoreClientFactory;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePermissionInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveRoleGrant;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLAuthorizationUtils;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLStdHiveAccessController;

public class GuardianHiveAccessControllerWrapper implements HiveAccessController {
    /**
     * Receives every operation except alterUser, so any behaviour change for grants, roles,
     * quotas, FACLs, users or filtering belongs in this delegate.
     */
    private GuardianHiveAccessController guardianHiveAccessController;
    /**
     * Read only by applyAuthorizationConfigPolicy; no grant, role or filter call reaches it.
     */
    private SQLStdHiveAccessController sqlStdHiveAccessController;

    /**
     * Both delegates share the same metastore client factory, HiveConf, authenticator and session
     * context; only the Guardian one also receives guardianConf. If the Guardian constructor
     * throws, the SQL standard controller is never built and the exception propagates to the
     * caller.
     */
    public GuardianHiveAccessControllerWrapper(HiveMetastoreClientFactory metastoreClientFactory,
                                               HiveConf conf, GuardianConfiguration guardianConf, HiveAuthenticationProvider authenticator,
                                               HiveAuthzSessionContext ctx) throws HiveAuthzPluginException {
        guardianHiveAccessController
                = new GuardianHiveAccessController(metastoreClientFactory, conf, guardianConf, authenticator, ctx);
        sqlStdHiveAccessController = new SQLStdHiveAccessController(metastoreClientFactory, conf, authenticator, ctx);
    }

    @Override
    public void grantPrivileges(List<HivePrincipal> hivePrincipals,
                                List<HivePrivilege> hivePrivileges, HivePrivilegeObject hivePrivObject,
                                HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // The validated list replaces the parameter, so the delegate sees normalized principals
        // rather than the caller's originals; the grantor is normalized the same way on the next
        // line.
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        grantorPrincipal = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrincipal);
        guardianHiveAccessController.grantPrivileges(hivePrincipals, hivePrivileges, hivePrivObject,
                grantorPrincipal, grantOption);
    }

    @Override
    public void revokePrivileges(List<HivePrincipal> hivePrincipals,
                                 List<HivePrivilege> hivePrivileges, HivePrivilegeObject hivePrivObject,
                                 HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Mirrors grantPrivileges so that a revoke matches principals normalized the same way as
        // the original grant.
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        grantorPrincipal = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrincipal);
        guardianHiveAccessController.revokePrivileges(hivePrincipals, hivePrivileges, hivePrivObject,
                grantorPrincipal, grantOption);
    }

    @Override
    public void createRole(String roleName, HivePrincipal adminGrantor)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Lower-casing makes role names case-insensitive: "Analysts" and "analysts" both reach the
        // delegate as "analysts". A null roleName throws NullPointerException here, before
        // anything is delegated.
        roleName = roleName.toLowerCase();
        adminGrantor = SQLAuthorizationUtils.getValidatedPrincipal(adminGrantor);
        guardianHiveAccessController.createRole(roleName, adminGrantor);
    }

    @Override
    public void dropRole(String roleName) throws HiveAuthzPluginException,
            HiveAccessControlException {
        // Lower-cased like createRole so the name matches the one stored at creation.
        roleName = roleName.toLowerCase();
        guardianHiveAccessController.dropRole(roleName);
    }

    @Override
    public void grantRole(List<HivePrincipal> hivePrincipals, List<String> roles,
                          boolean grantOption, HivePrincipal grantorPrinc)
            throws HiveAuthzPluginException, HiveAccessControlException {
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        // getLowerCaseRoleNames rewrites the caller's list itself, so the list must support
        // ListIterator.set; an unmodifiable list would fail here with
        // UnsupportedOperationException.
        roles = getLowerCaseRoleNames(roles);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.grantRole(hivePrincipals, roles, grantOption, grantorPrinc);
    }

    @Override
    public void revokeRole(List<HivePrincipal> hivePrincipals, List<String> roles,
                           boolean grantOption, HivePrincipal grantorPrinc)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Same normalization as grantRole, so a revoke targets the principals and lower-cased
        // roles exactly as they were granted.
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        roles = getLowerCaseRoleNames(roles);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.revokeRole(hivePrincipals, roles, grantOption, grantorPrinc);
    }

    @Override
    public void grantQuota(List<HivePrincipal> hivePrincipals, String quota,
                           String database, HivePrincipal grantorPrinc) throws HiveAuthzPluginException,
            HiveAccessControlException {
        // Only the principals are normalized; the quota and database strings are passed through
        // with their case unchanged, unlike role names.
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.grantQuota(hivePrincipals, quota, database, grantorPrinc);
    }

    @Override
    public void revokeQuota(List<HivePrincipal> hivePrincipals, String quota,
                            String database, HivePrincipal grantorPrinc) throws HiveAuthzPluginException,
            HiveAccessControlException {
        hivePrincipals = SQLAuthorizationUtils.getValidatedPrincipals(hivePrincipals);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.revokeQuota(hivePrincipals, quota, database, grantorPrinc);
    }

    @Override
    public List<String> showQuota(HivePrincipal principal, String database)
            throws HiveAuthzPluginException, HiveAccessControlException {

        // Only the principal is validated; the database name goes to the delegate as given.
        principal = SQLAuthorizationUtils.getValidatedPrincipal(principal);

        return guardianHiveAccessController.showQuota(principal, database);
    }

    @Override
    public void grantFacl(HivePrincipal hivePrincipal, String facl, String table,
                          HivePrincipal grantorPrinc) throws HiveAuthzPluginException,
            HiveAccessControlException {
        // Both the target principal and the grantor are validated; the facl and table strings pass
        // through untouched.
        hivePrincipal = SQLAuthorizationUtils.getValidatedPrincipal(hivePrincipal);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.grantFacl(hivePrincipal, facl, table, grantorPrinc);
    }

    @Override
    public void revokeFacl(HivePrincipal hivePrincipal, String facl, String table,
                           HivePrincipal grantorPrinc) throws HiveAuthzPluginException,
            HiveAccessControlException {
        hivePrincipal = SQLAuthorizationUtils.getValidatedPrincipal(hivePrincipal);
        grantorPrinc = SQLAuthorizationUtils.getValidatedPrincipal(grantorPrinc);
        guardianHiveAccessController.revokeFacl(hivePrincipal, facl, table, grantorPrinc);
    }

    @Override
    public List<String> showFacl(HivePrincipal principal, String table)
            throws HiveAuthzPluginException, HiveAccessControlException {

        // The principal is validated before lookup so it matches principals stored by grantFacl.
        principal = SQLAuthorizationUtils.getValidatedPrincipal(principal);

        return guardianHiveAccessController.showFacl(principal, table);
    }

    @Override
    public void grantRowPermission(String tableName, String rowPermission,
                                   HivePrincipal grantorPrinc) throws HiveAuthzPluginException, HiveAccessControlException {
        // Unlike grantFacl, the grantor here is forwarded without validation and the table name is
        // not normalized.
        guardianHiveAccessController.grantRowPermission(tableName, rowPermission, grantorPrinc);
    }

    @Override
    public void revokeRowPermission(String tableName) throws HiveAuthzPluginException, HiveAccessControlException {
        guardianHiveAccessController.revokeRowPermission(tableName);
    }

    @Override
    public List<HivePermissionInfo> showPermission(String table) throws HiveAuthzPluginException,
            HiveAccessControlException {

        // The table name is forwarded as given; no principal is involved in this lookup.
        return guardianHiveAccessController.showPermission(table);
    }

    @Override
    public void grantColumnPermission(String tableName, String columnName,
                                      String columnPermission, HivePrincipal grantorPrinc) throws HiveAuthzPluginException,
            HiveAccessControlException {

        // Column grants receive no normalization at all; table, column, permission and grantor
        // reach the delegate exactly as the caller supplied them.
        guardianHiveAccessController.grantColumnPermission(tableName, columnName, columnPermission,
                grantorPrinc);
    }

    @Override
    public void revokeColumnPermission(String tableName, String columnName) throws HiveAuthzPluginException,
            HiveAccessControlException {
        guardianHiveAccessController.revokeColumnPermission(tableName, columnName);
    }

    @Override
    public List<String> getAllRoles() throws HiveAuthzPluginException,
            HiveAccessControlException {
        // Returned as the delegate produced it, with no case conversion or filtering in this
        // class.
        return guardianHiveAccessController.getAllRoles();
    }

    @Override
    public List<HivePrivilegeInfo> showPrivileges(HivePrincipal principal,
                                                  HivePrivilegeObject privObj) throws HiveAuthzPluginException,
            HiveAccessControlException {
        // The privilege object is forwarded unchanged; only the principal is validated.
        principal = SQLAuthorizationUtils.getValidatedPrincipal(principal);

        return guardianHiveAccessController.showPrivileges(principal, privObj);
    }

    @Override
    public void setCurrentRole(String roleName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Lower-cased so the chosen role matches the lower-cased names stored by createRole and
        // grantRole.
        roleName = roleName.toLowerCase();
        guardianHiveAccessController.setCurrentRole(roleName);
    }

    @Override
    public List<String> getCurrentRoleNames() throws HiveAuthzPluginException {
        return guardianHiveAccessController.getCurrentRoleNames();
    }

    @Override
    public List<HiveRoleGrant> getPrincipalGrantInfoForRole(String roleName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Lower-cased before lookup, consistent with how roles are created and granted.
        roleName = roleName.toLowerCase();
        return guardianHiveAccessController.getPrincipalGrantInfoForRole(roleName);
    }

    @Override
    public List<HiveRoleGrant> getRoleGrantInfoForPrincipal(HivePrincipal principal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // Validated so the lookup uses the same principal form that grantRole stored.
        principal = SQLAuthorizationUtils.getValidatedPrincipal(principal);
        return guardianHiveAccessController.getRoleGrantInfoForPrincipal(principal);
    }

    @Override
    public void applyAuthorizationConfigPolicy(HiveConf hiveConf) throws HiveAuthzPluginException {
        // The Guardian policy is applied first and the SQL standard one second, both to the same
        // HiveConf, so the standard controller's settings win on any overlap. If the Guardian call
        // throws, the standard policy is not applied.
        guardianHiveAccessController.applyAuthorizationConfigPolicy(hiveConf);
        sqlStdHiveAccessController.applyAuthorizationConfigPolicy(hiveConf);
    }

    // lower-cases the role names in place and returns the same list
    private List<String> getLowerCaseRoleNames(List<String> roles) {
        // ListIterator.set replaces the element last returned by next, so each entry is rewritten
        // where it sits: ["Admin", "ETL"] becomes ["admin", "etl"]. A null entry throws
        // NullPointerException partway through, leaving earlier entries already lower-cased.
        ListIterator<String> roleIter = roles.listIterator();
        while (roleIter.hasNext()) {
            String role = roleIter.next();
            roleIter.set(role.toLowerCase());
        }
        return roles;
    }

    @Override
    public List<String> filterDatabaseByPrivileges(List<String> dbs) throws HiveAuthzPluginException {
        // Filtering is done entirely by the Guardian delegate; the SQL standard controller plays
        // no part.
        return guardianHiveAccessController.filterDatabaseByPrivileges(dbs);
    }

    @Override
    public List<String> filterTablesByPrivileges(String db, List<String> tables) throws HiveAuthzPluginException {
        // Both the database name and the table list reach the delegate as given.
        return guardianHiveAccessController.filterTablesByPrivileges(db, tables);
    }

    @Override
    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsByPrivileges(
            String dbName, List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException {
        // The function list is forwarded whole; whatever the delegate returns is what the caller
        // sees.
        return guardianHiveAccessController.filterFunctionsByPrivileges(dbName, functions);
    }

    @Override
    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsForDesc(String dbName,
                                                                      List<PLFuncNameInfoEqualityWrapper> functions) throws HiveAuthzPluginException {
        // Delegated separately from filterFunctionsByPrivileges, so listing and describing
        // functions can apply different rules in the delegate.
        return guardianHiveAccessController.filterFunctionsForDesc(dbName, functions);
    }

    @Override
    public void createUser(String userName, String password) throws HiveAuthzPluginException, HiveAccessControlException {
        // Only the user name is lower-cased; the password is forwarded exactly as given.
        userName = userName.toLowerCase();
        guardianHiveAccessController.createUser(userName, password);
    }

    @Override
    public void dropUser(String userName) throws HiveAuthzPluginException, HiveAccessControlException {
        // Lower-cased so dropUser removes the same name createUser stored.
        userName = userName.toLowerCase();
        guardianHiveAccessController.dropUser(userName);
    }

    public void alterUser(String userName, String newName)
        throws HiveAuthzPluginException, HiveAccessControlException {
        // Carries no @Override and never delegates; every call fails with GENERIC_ERROR.
        throw new HiveAuthzPluginException("Unsupported Operation.", ErrorMsg.GENERIC_ERROR);
    }

    @Override
    public List<String> getAllGroups() throws HiveAuthzPluginException, HiveAccessControlException {
        // Forwarded unchanged; groups receive no case conversion here.
        return guardianHiveAccessController.getAllGroups();
    }

    @Override
    public List<String> getCurrentGroupNames() throws HiveAuthzPluginException {
        // Returned directly from the delegate, like getCurrentRoleNames.
        return guardianHiveAccessController.getCurrentGroupNames();
    }
}
