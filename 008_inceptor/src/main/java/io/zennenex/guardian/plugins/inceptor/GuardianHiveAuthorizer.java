package io.zennenex.guardian.plugins.inceptor;

import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessController;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizationValidator;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizer;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePermissionInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveRoleGrant;
import org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd.SQLPrivTypeGrant;

/**
 * Adapter that exposes Hive's HiveAuthorizer interface over two delegates and keeps no state of
 * its own. Every call is forwarded unchanged. Privilege checks (checkPrivileges,
 * checkColPrivileges) go to the validator. Grant, revoke, role, quota, facl, permission, user,
 * group and filter calls go to the access controller. Results and exceptions are exactly those of
 * the delegates.
 */
public class GuardianHiveAuthorizer implements HiveAuthorizer {
    HiveAccessController accessController;
    HiveAuthorizationValidator authValidator;

    /**
     * Neither delegate is checked for null here. A null one surfaces only as a
     * NullPointerException on the first call routed to it. The factory always passes both.
     */
    public GuardianHiveAuthorizer(HiveAccessController accessController, HiveAuthorizationValidator authValidator) {
        this.accessController = accessController;
        this.authValidator = authValidator;
    }

    /**
     * Reports interface version V1 to Hive whatever the delegates support.
     */
    public HiveAuthorizer.VERSION getVersion() {
        return VERSION.V1;
    }

    @Override
    public void grantPrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                                HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        // grantOption and the grantor are passed through as given. Whether the grantor may grant
        // is decided by the controller, not here.
        accessController.grantPrivileges(hivePrincipals, hivePrivileges, hivePrivObject, grantorPrincipal, grantOption);
    }

    @Override
    public void revokePrivileges(List<HivePrincipal> hivePrincipals, List<HivePrivilege> hivePrivileges,
                                 HivePrivilegeObject hivePrivObject, HivePrincipal grantorPrincipal, boolean grantOption)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokePrivileges(hivePrincipals, hivePrivileges, hivePrivObject, grantorPrincipal, grantOption);
    }

    @Override
    public void createRole(String roleName, HivePrincipal adminGrantor) throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.createRole(roleName, adminGrantor);
    }

    @Override
    public void dropRole(String roleName) throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.dropRole(roleName);
    }

    @Override
    public List<HiveRoleGrant> getPrincipalGrantInfoForRole(String roleName) throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.getPrincipalGrantInfoForRole(roleName);
    }

    @Override
    public List<HiveRoleGrant> getRoleGrantInfoForPrincipal(HivePrincipal principal) throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.getRoleGrantInfoForPrincipal(principal);
    }

    @Override
    public void grantRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption, HivePrincipal grantorPrinc)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.grantRole(hivePrincipals, roles, grantOption, grantorPrinc);
    }

    @Override
    public void revokeRole(List<HivePrincipal> hivePrincipals, List<String> roles, boolean grantOption, HivePrincipal grantorPrinc)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokeRole(hivePrincipals, roles, grantOption, grantorPrinc);
    }

    /**
     * grant quota to hivePrincipals
     *
     * @param hivePrincipals  grant quota to principals
     * @param quota grant quota
     * @param database grant quota of database
     * @param grantorPrincipal grantorPrincipal
     * @throws HiveAuthzPluginException  exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void grantQuota(List<HivePrincipal> hivePrincipals, String quota, String database, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.grantQuota(hivePrincipals, quota, database, grantorPrincipal);
    }

    /**
     * revoke quota from hivePrincipals
     *
     * @param hivePrincipals   revoke quota to principals
     * @param quota          revoke quota
     * @param database        revoke quota of database
     * @param grantorPrincipal grantorPrincipal
     * @throws HiveAuthzPluginException   exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void revokeQuota(List<HivePrincipal> hivePrincipals, String quota, String database, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokeQuota(hivePrincipals, quota, database, grantorPrincipal);
    }

    /**
     * show quota of principal
     *
     * @param principal principal
     * @param database  database
     * @return List of quota descriptions
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    @Override
    public List<String> showQuota(HivePrincipal principal, String database) throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.showQuota(principal, database);
    }

    /**
     * grant Facl to hivePrincipal
     *
     * @param hivePrincipal  hivePrincipal
     * @param facl           facl
     * @param table          table
     * @param grantorPrincipal user info
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    @Override
    public void grantFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.grantFacl(hivePrincipal, facl, table, grantorPrincipal);
    }

    /**
     * revoke Facl to hivePrincipal
     *
     * @param hivePrincipal  hivePrincipal
     * @param facl           facl
     * @param table          table
     * @param grantorPrincipal user info
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    @Override
    public void revokeFacl(HivePrincipal hivePrincipal, String facl, String table, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokeFacl(hivePrincipal, facl, table, grantorPrincipal);
    }

    /**
     * show Facls of table
     *
     * @param principal principal
     * @param table     table
     * @return List of facl descriptions
     * @throws HiveAuthzPluginException
     * @throws HiveAccessControlException
     */
    @Override
    public List<String> showFacl(HivePrincipal principal, String table) throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.showFacl(principal, table);
    }

    /**
     * grant row permission on table
     *
     * @param tableName                grant permission to table
     * @param rowPermission            row permission
     * @param grantorPrincipal         grantorPrincipal
     * @throws HiveAuthzPluginException   exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void grantRowPermission(String tableName, String rowPermission, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.grantRowPermission(tableName, rowPermission, grantorPrincipal);
    }

    /**
     * revoke row permission on table
     *
     * @param tableName   revoke permission to table
     * @throws HiveAuthzPluginException   exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void revokeRowPermission(String tableName) throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokeRowPermission(tableName);
    }

    /**
     * grant col permission on table column
     *
     * @param tableName         grant permission to table
     * @param columnName        grant permission to column
     * @param columnPermission  column permission
     * @param grantorPrincipal  grantorPrincipal
     * @throws HiveAuthzPluginException   exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void grantColumnPermission(String tableName, String columnName, String columnPermission, HivePrincipal grantorPrincipal)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.grantColumnPermission(tableName, columnName, columnPermission, grantorPrincipal);
    }

    /**
     * revoke col permission on table column
     *
     * @param tableName    revoke permission to table
     * @param columnName   revoke permission to column
     * @throws HiveAuthzPluginException   exception occurs
     * @throws HiveAccessControlException exception occurs
     */
    @Override
    public void revokeColumnPermission(String tableName, String columnName)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.revokeColumnPermission(tableName, columnName);
    }

    /**
     * Show table permission
     *
     * @param tableName    table name
     * @return the table permission object list
     */
    @Override
    public List<HivePermissionInfo> showPermission(String tableName) throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.showPermission(tableName);
    }

    /**
     * Statement authorization is answered by the validator, not the access controller. Swapping
     * them would send checks to the object that manages grants. Denial is signalled by
     * HiveAccessControlException, not by a return value.
     */
    @Override
    public void checkPrivileges(HiveOperationType hiveOpType, List<HivePrivilegeObject> inputsHObjs,
                                List<HivePrivilegeObject> outputHObjs, HiveAuthzContext context) throws HiveAuthzPluginException,
            HiveAccessControlException {
        authValidator.checkPrivileges(hiveOpType, inputsHObjs, outputHObjs, context);
    }

    @Override
    public List<String> getAllRoles() throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.getAllRoles();
    }

    @Override
    public List<HivePrivilegeInfo> showPrivileges(HivePrincipal principal, HivePrivilegeObject privObj)
            throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.showPrivileges(principal, privObj);
    }

    /**
     * The current role lives in the access controller. getCurrentRoleNames reflects it only
     * because both calls reach the same controller instance.
     */
    @Override
    public void setCurrentRole(String roleName) throws HiveAccessControlException, HiveAuthzPluginException {
        accessController.setCurrentRole(roleName);
    }

    @Override
    public List<String> getCurrentRoleNames() throws HiveAuthzPluginException {
        return accessController.getCurrentRoleNames();
    }

    /**
     * hiveConf goes straight to the controller, and any settings it enforces are applied there.
     */
    @Override
    public void applyAuthorizationConfigPolicy(HiveConf hiveConf) throws HiveAuthzPluginException {
        accessController.applyAuthorizationConfigPolicy(hiveConf);
    }

    /**
     * Database, table and function filtering is left to the access controller. The input list is
     * passed as received and its result returned unchanged, so ordering and copying are whatever
     * the controller does.
     */
    @Override
    public List<String> filterDatabaseByPrivileges(List<String> dbs) throws HiveAuthzPluginException {
        return accessController.filterDatabaseByPrivileges(dbs);
    }

    @Override
    public List<String> filterTablesByPrivileges(String dbName, List<String> tables) throws HiveAuthzPluginException {
        return accessController.filterTablesByPrivileges(dbName, tables);
    }

    @Override
    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsByPrivileges(String dbName, List<PLFuncNameInfoEqualityWrapper> functions)
            throws HiveAuthzPluginException {
        return accessController.filterFunctionsByPrivileges(dbName, functions);
    }

    @Override
    public List<PLFuncNameInfoEqualityWrapper> filterFunctionsForDesc(String dbName, List<PLFuncNameInfoEqualityWrapper> functions)
            throws HiveAuthzPluginException {
        return accessController.filterFunctionsForDesc(dbName, functions);
    }

    /**
     * Also routed to the validator. The returned list is passed back without interpretation.
     */
    @Override
    public List<String> checkColPrivileges(SQLPrivTypeGrant priviType, HiveOperationType hiveOpType, HivePrivilegeObject hObj,
                                           HiveAuthzContext context) throws HiveAuthzPluginException, HiveAccessControlException {
        return authValidator.checkColPrivileges(priviType, hiveOpType, hObj, context);
    }

    /**
     * userName and password are forwarded with no validation in this class.
     */
    @Override
    public void createUser(String userName, String password)
            throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.createUser(userName, password);
    }

    @Override
    public void dropUser(String userName) throws HiveAuthzPluginException, HiveAccessControlException {
        accessController.dropUser(userName);
    }

    /**
     * Renaming users is rejected before reaching the access controller. It fails for every caller
     * with GENERIC_ERROR, and both arguments are ignored.
     */
    @Override
    public void alterUser(String userName, String newName) throws HiveAuthzPluginException, HiveAccessControlException {
        throw new HiveAuthzPluginException("Unsupported Operation.", ErrorMsg.GENERIC_ERROR);
    }

    @Override
    public List<String> getAllGroups() throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.getAllGroups();
    }

    @Override
    public List<String> getCurrentGroupNames() throws HiveAuthzPluginException, HiveAccessControlException {
        return accessController.getCurrentGroupNames();
    }
}
