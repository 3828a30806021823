/*
 * Enforces Guardian permissions on PL function create, execute and drop by asking a Guardian
 * client before each operation goes ahead. The first constructor call runs a one-time static setup
 * that reads whether the check is enabled, picks the service component ID and builds the client.
 * All instances then share that enabled flag, component and client. Each hook calls the inherited
 * handler and returns early when disabled. Otherwise it checks ACCESS to the service, then global
 * grants, then database or function grants, and throws HiveAccessControlException on denial.
 * Global grants short-circuit narrower ones, so a holder of global ADMIN skips every database and
 * function check.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.hooks.HookContext;
import org.apache.hadoop.hive.ql.hooks.PLFunctionHook;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Guardian hook implementation for permission check on PL function operations.
 * All PL function permission check logic is implemented here.
 *
 */
public class GuardianPLFunctionHook extends PLFunctionHook {
    private static final Logger LOG = LoggerFactory.getLogger(GuardianPLFunctionHook.class);

    /**
     * Permission names sent to Guardian; ADMIN is checked globally and per database, while the
     * others are checked globally first and then on the function's database, or for EXEC_FUNC also
     * on single functions.
     */
    private static final String ADMIN_PERM = "ADMIN";
    private static final String CREATE_FUNC_PERM = "CREATE_FUNC";
    private static final String REPLACE_FUNC_PERM = "REPLACE_FUNC";
    private static final String EXEC_FUNC_PERM = "EXEC_FUNC";

    /**
     * Written only inside initIfNecessary; it ends up false when the check is switched off, when
     * no service ID can be found or when building the client fails, and each hook then returns
     * without checking.
     */
    private static boolean enabled;
    private static GuardianClient guardianClient;
    private static String component;

    /**
     * Volatile so the unlocked first read in initIfNecessary sees the state published by another
     * thread; it is set last, after enabled, component and guardianClient are written.
     */
    private static volatile boolean initialized = false;
    /**
     * Double-checked locking on the class makes the setup run once per class loader, however many
     * hooks are constructed.
     */
    private static void initIfNecessary() {
        if (!initialized) {
            synchronized (GuardianPLFunctionHook.class) {
                if (!initialized) {
                    GuardianConfiguration guardianConf = new GuardianConfiguration();
                    enabled = guardianConf.getBoolean(
                          GuardianVars.GUARDIAN_CLIENT_INCEPTOR_ENABLE_PLSQL_CHECK.varname,
                          GuardianVars.GUARDIAN_CLIENT_INCEPTOR_ENABLE_PLSQL_CHECK.defaultBoolVal);

                    if (enabled) {
                        Configuration hiveConf = new HiveConf();
                        try {
                            // Get component (service ID) from hive configuration
                            String metaStoreServiceId =
                                  hiveConf.get("hive.metastore.service.id");
                            String serviceId = hiveConf.get("hive.service.id");
                            if (StringUtils.isEmpty(serviceId)) {
                                //try to read serviceId from guardian.xml
                                serviceId = guardianConf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                                    GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
                            }
                            // Component choice: the metastore service ID wins, then
                            // hive.service.id, then the guardian.xml component value; e.g.
                            // metastore "ms1" with service "svc1" gives "ms1", and an empty
                            // metastore ID with "svc1" gives "svc1". If both are empty the check
                            // is turned off rather than failing queries.
                            if (StringUtils.isEmpty(metaStoreServiceId) && StringUtils.isEmpty(serviceId)) {
                                String errMsg = "No configuration allowing to determine service name is found " +
                                        "when initializing Guardian client in GuardianPLFunctionHook!";
                                LOG.error(errMsg);
                                enabled = false;
                            } else {
                                component = StringUtils.isNotEmpty(metaStoreServiceId) ? metaStoreServiceId : serviceId;
                            }

                            if (enabled) {
                                // When a metastore ID is set and differs from the service ID, the
                                // client reports under the metastore component, so heartbeat
                                // reporting is turned off in its configuration before the client
                                // is built.
                                if (StringUtils.isNotEmpty(metaStoreServiceId) && !metaStoreServiceId.equals(serviceId)) {
                                    guardianConf.setBoolean(
                                          GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);
                                    LOG.info("Disable heartbeat of component: {}", component);
                                }
                                // The chosen component must be in the configuration before
                                // GuardianClientFactory builds the client, since every
                                // PermissionVo here also carries it.
                                guardianConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
                                guardianClient = GuardianClientFactory.getInstance(guardianConf);
                            }
                        } catch (GuardianClientException gce) {
                            String errMsg = "Failed to initialize Guardian client in GuardianPLFunctionHook.";
                            LOG.error(errMsg, gce);
                            enabled = false;
                            guardianClient = null;
                        }
                    }

                    // Set even when disabled or after a failure, so setup is not retried later in
                    // the same class loader.
                    initialized = true;
                }
            }
        }
    }

    public GuardianPLFunctionHook() {
        initIfNecessary();
    }

    @Override
    public void onCreate(HookContext hookContext) throws Exception {
        super.onCreate(hookContext);

        if (!enabled) {
            return;
        }

        Set<PLFuncNameInfoEqualityWrapper> funcNameInfos = hookContext.getPlFuncNameInfos();
        // A null or empty set means the statement named no function, so nothing is checked.
        if (funcNameInfos == null || funcNameInfos.isEmpty()) {
            return;
        }

        // The set holds distinct functions, so a size above one means the statement named several,
        // which is treated as an internal error rather than an access denial.
        if (funcNameInfos.size() > 1) {
            // Only one function is allowed in "CREATE FUNCTION"
            throw new IllegalStateException("More than one function are found during onCreate()!");
        }

        String username = hookContext.getUserName();

        // ACCESS to the service is required before any other grant counts; a denial throws here
        // before global or database checks run.
        checkAccessPermission(username);

        if (checkGlobalPermission(username, ADMIN_PERM)) {
            return;
        }

        // Names are lower-cased before building Guardian resources, so "Sales" and "sales" map to
        // the same database.
        String dbName = funcNameInfos.iterator().next().getDbName().toLowerCase();
        if (checkDatabaseAdminPermission(username, dbName)) {
            return;
        }

        // Built once and reused for both the CREATE_FUNC and the REPLACE_FUNC database checks
        // below.
        List<String> funcDbDataSource = InceptorPermUtil.convertFunctionDatabase(dbName);

        // Check if user has CREATE_FUNC permission on database
        if (!checkGlobalPermission(username, CREATE_FUNC_PERM)) {
            PermissionVo funcDbCreateFuncPermVo = new PermissionVo(component, funcDbDataSource, CREATE_FUNC_PERM);
            if (!guardianClient.checkAccess(username, funcDbCreateFuncPermVo)) {
                String errMsg = "[PL function creation denied by Guardian service, user " + username +
                      " has no permission " + CREATE_FUNC_PERM +
                      " on database [" + dbName + "]]";
                throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg);
            }
        }

        // If "CREATE OR REPLACE FUNCTION" SQL statement is used, check if user has REPLACE_FUNC permission
        if (isCreateFuncReplace() && !checkGlobalPermission(username, REPLACE_FUNC_PERM)) {
            // For CREATE OR REPLACE both checks must pass, so a user with REPLACE_FUNC but no
            // CREATE_FUNC has already been refused above.
            PermissionVo funcDbReplaceFuncPermVo = new PermissionVo(component, funcDbDataSource, REPLACE_FUNC_PERM);
            if (!guardianClient.checkAccess(username, funcDbReplaceFuncPermVo)) {
                String errMsg = "[PL function creation denied by Guardian service, user " + username +
                      " has no permission " + REPLACE_FUNC_PERM +
                      " on database [" + dbName + "]]";
                throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg);
            }
        }
    }

    @Override
    public void onDesc(HookContext hookContext) throws Exception {
        // Describe operations only run the inherited handler; no Guardian check is made here even
        // when enabled.
        super.onDesc(hookContext);

        if (!enabled) {
            return;
        }
    }

    @Override
    public void onDescExtended(HookContext hookContext) throws Exception {
        super.onDescExtended(hookContext);

        if (!enabled) {
            return;
        }
    }

    @Override
    public void onExec(HookContext hookContext) throws Exception {
        super.onExec(hookContext);

        if (!enabled) {
            return;
        }

        String username = hookContext.getUserName();

        checkAccessPermission(username);

        if (checkGlobalPermission(username, ADMIN_PERM)) {
            return;
        }

        // A global EXEC_FUNC grant covers every function in the statement, so the per-function
        // loop is skipped.
        if (checkGlobalPermission(username, EXEC_FUNC_PERM)) {
            return;
        }

        Set<PLFuncNameInfoEqualityWrapper> funcNameInfos = hookContext.getPlFuncNameInfos();
        // Caches, per lower-cased database, whether the user holds ADMIN or EXEC_FUNC on the whole
        // database, so each database is asked about once however many of its functions the
        // statement calls.
        Map<String, Boolean> dbToPermMap = new HashMap<>();
        // Collects every denied function so one exception lists all of them instead of stopping at
        // the first.
        List<String> deniedFunctions = new ArrayList<>();
        // A null set leaves deniedFunctions empty, so the method returns without throwing.
        if (funcNameInfos != null) {
            for (PLFuncNameInfoEqualityWrapper funcNameInfo : funcNameInfos) {
                String dbName = funcNameInfo.getDbName().toLowerCase();
                // Removes a leading "db." from the displayed name so the function resource is
                // built from the bare name plus the database.
                String funcName = stripLeadingDbName(
                      funcNameInfo.getDisplayNameWithParamList().toLowerCase(), dbName);
                if (!dbToPermMap.containsKey(dbName)) {
                    // Check database ADMIN, then database EXEC_FUNC permission
                    if (checkDatabaseAdminPermission(username, dbName)) {
                        dbToPermMap.put(dbName, true);
                    } else {
                        List<String> funcDbDataSource = InceptorPermUtil.convertFunctionDatabase(dbName);
                        PermissionVo dbExecPermVo = new PermissionVo(component,
                              funcDbDataSource, EXEC_FUNC_PERM);
                        if (guardianClient.checkAccess(username, dbExecPermVo)) {
                            dbToPermMap.put(dbName, true);
                        } else {
                            dbToPermMap.put(dbName, false);
                        }
                    }
                }
                // The key is always present here, since it was filled just above when missing; a
                // false entry sends each function of that database to its own EXEC_FUNC check.
                if (!dbToPermMap.get(dbName)) {
                    // user does not have EXEC_FUNC permission on the whole database
                    // check EXEC_FUNC permission on this function
                    List<String> funcDataSource = InceptorPermUtil.convertFunction(dbName, funcName);
                    PermissionVo funcExecPermVo = new PermissionVo(component, funcDataSource, EXEC_FUNC_PERM);
                    if (!guardianClient.checkAccess(username, funcExecPermVo)) {
                        // Access is denied by Guardian service
                        deniedFunctions.add(dbName + "." + funcName);
                    }
                }
            }
        }

        if (!deniedFunctions.isEmpty()) {
            // Example: denied ["db1.f", "db2.g"] gives a message ending "functions: [db1.f,
            // db2.g]]"; the separator goes between items and the closing brackets only after the
            // last one.
            StringBuilder errMsg = new StringBuilder("[PL function execution denied by Guardian service, user " +
                  username + " has no permission " + EXEC_FUNC_PERM + " on following PL function(s): [");
            for (int i = 0; i < deniedFunctions.size(); i++) {
                errMsg.append(deniedFunctions.get(i));
                if (i != deniedFunctions.size() - 1) {
                    errMsg.append(", ");
                } else {
                    errMsg.append("]]");
                }
            }
            throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg.toString());
        }
    }

    @Override
    public void onDrop(HookContext hookContext) throws Exception {
        super.onDrop(hookContext);

        if (!enabled) {
            return;
        }

        Set<PLFuncNameInfoEqualityWrapper> funcNameInfos = hookContext.getPlFuncNameInfos();

        if (funcNameInfos == null || funcNameInfos.isEmpty()) {
            return;
        }

        // All dropped functions must share one database because a single database ADMIN check
        // decides the whole drop; functions in "a" and "b" throw IllegalStateException before any
        // Guardian call.
        String dbName = null;
        for (PLFuncNameInfoEqualityWrapper funcNameInfo : funcNameInfos) {
            String otherDbName = funcNameInfo.getDbName().toLowerCase();
            if (dbName == null) {
                dbName = otherDbName;
            } else if (!dbName.equals(otherDbName)) {
                throw new IllegalStateException("All PL functions to be dropped should be in the same database!");
            }
        }

        String username = hookContext.getUserName();

        checkAccessPermission(username);

        // Check admin permission on the database (only admin can drop functions)
        if (checkGlobalPermission(username, ADMIN_PERM) || checkDatabaseAdminPermission(username, dbName)) {
            return;
        }

        String errMsg = "[PL function drop denied by Guardian service, user " + username +
              " has no permission " + ADMIN_PERM + " on database [" + dbName + "]]";
        throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg);
    }

    /**
     * Delegates the ACCESS decision to PermUtil.checkGlobalAccess with the shared client and turns
     * a false result into HiveAccessControlException.
     */
    private void checkAccessPermission(String username) throws HiveAccessControlException {
        if (!PermUtil.checkGlobalAccess(guardianClient, username)) {
            String errMsg = "Access denied by Guardian service, user " + username +
                  " has no permission ACCESS to this Inceptor service";
            throw new HiveAccessControlException(ErrorMsg.GENERIC_ERROR, errMsg);
        }
    }

    /**
     * Asks for the permission on the global resource of the shared component; a
     * GuardianClientException from the client propagates to the hook caller.
     */
    private boolean checkGlobalPermission(String username, String permission) throws GuardianClientException {
        return guardianClient.checkAccess(username,
              new PermissionVo(component, PermUtil.global(), permission));
    }

    /**
     * Uses the same database resource as the CREATE_FUNC and EXEC_FUNC database checks, so
     * database ADMIN and database grants address one resource.
     */
    private boolean checkDatabaseAdminPermission(String username, String dbName) throws GuardianClientException {
        List<String> dataSource = InceptorPermUtil.convertFunctionDatabase(dbName);
        PermissionVo permVo = new PermissionVo(component, dataSource, ADMIN_PERM);
        return guardianClient.checkAccess(username, permVo);
    }

    /**
     * Only the text before the first dot is compared: "db1.f" with "db1" gives "f", a name without
     * a dot comes back unchanged, and "db2.f" with "db1" throws IllegalStateException because name
     * and context disagree.
     */
    private String stripLeadingDbName(String funcName, String expectedDbName) {
        int index = funcName.indexOf('.');
        if (index == -1) {
            return funcName;
        } else {
            String strippedDbName = funcName.substring(0, index);
            if (!strippedDbName.equals(expectedDbName)) {
                throw new IllegalStateException("Database name stripped from function name [" + strippedDbName +
                      "] does not match database name in hookContext [" + expectedDbName + "] !");
            }
            return funcName.substring(index + 1);
        }
    }
}
