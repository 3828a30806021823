/*
 * Plays through the engine's side against a running server and directory, printing each outcome
 * instead of asserting it. It loads the authorizer factory and the password authenticator by the
 * class names HiveConf holds. Through an admin session it creates a user and grants SELECT and
 * CREATE, then checks four of the user's statements and tries an LDAP login with the right and a
 * wrong password. It adds an etl pool and a SUBMIT grant, prints the scheduler XML and two submit
 * checks, and runs the function hook on a granted and an ungranted function. Refused checks are
 * caught and printed, but setup errors leave main, and the final cleanup has no finally, so it
 * runs only when every earlier step returned.
 */
package io.zennenex.guardian.plugins.inceptor.example;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.plugins.inceptor.GuardianPLFunctionHook;
import io.zennenex.guardian.plugins.inceptor.GuardianSchedulerConfProvider;
import io.zennenex.inceptor.scheduler.AccessType;
import io.zennenex.inceptor.scheduler.PrivilegedEntity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.hooks.HookContext;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizer;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizerFactory;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;

/**
 * The engine's part, played against a running Guardian server and the directory: it loads the
 * plug-in the way the engine's hive-site.xml names it, creates a user and grants through an
 * admin's session, checks the user's statements, logs the user in by LDAP, reads the scheduler
 * configuration and runs the PL/SQL function hook. Settings: src/test/resources/hive-site.xml and
 * guardian-site.xml. Run, against the server on port 8380:
 * mvn -B -q -pl 008_inceptor test-compile exec:java -Dguardian.test.server.port=8380
 */
public class InceptorEngineExample {
    /**
     * One empty context is shared by every statement check.
     */
    private static final HiveAuthzContext CTX = new HiveAuthzContext();

    public static void main(String[] args) throws Exception {
        HiveConf hiveConf = new HiveConf();
        String component = hiveConf.get("hive.service.id");
        // The first argument names the user, defaulting to "alice". The password is then
        // "Pw-alice-1", and the same password is used later for the LDAP login.
        String user = args.length > 0 ? args[0] : "alice";
        String password = "Pw-" + user + "-1";

        // the engine loads its authorization manager; its constructor registers the service
        HiveAuthorizerFactory factory = (HiveAuthorizerFactory) ReflectionUtils.newInstance(
                hiveConf.getClass("hive.security.authorization.manager", null), hiveConf);

        // the server granted ADMIN on the engine to admin and ACCESS to the role public every user
        // holds when the engine registered; the administrator's own client sets up the rest
        GuardianConfiguration guardianConf = new GuardianConfiguration();
        // The component is set before the admin client is built from this configuration.
        guardianConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
        GuardianAdmin admin = GuardianAdminFactory.getInstance(guardianConf);
        String adminName = guardianConf.get(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname);

        // CREATE USER and GRANT in an admin's session
        HiveAuthorizer adminSession = session(factory, hiveConf, adminName);
        // The user is created through the Hive authorizer, so the Guardian server gets the account
        // the LDAP login below tries.
        adminSession.createUser(user, password);
        List<HivePrincipal> grantee = Collections.singletonList(new HivePrincipal(user, HivePrincipalType.USER));
        HivePrincipal grantor = new HivePrincipal(adminName, HivePrincipalType.USER);
        adminSession.grantPrivileges(grantee, privilege("SELECT"), table("sales", "orders"), grantor, false);
        adminSession.grantPrivileges(grantee, privilege("CREATE"), database("sales"), grantor, false);

        // the user's statements
        HiveAuthorizer userSession = session(factory, hiveConf, user);
        // Only the first and third statements are covered by the grants above; the second reads an
        // ungranted table and the fourth targets the ungranted database hr.
        check(userSession, "SELECT * FROM sales.orders", HiveOperationType.QUERY, table("sales", "orders"), null);
        check(userSession, "SELECT * FROM sales.customers", HiveOperationType.QUERY, table("sales", "customers"), null);
        // Only the database is passed as output; the table is not added.
        check(userSession, "CREATE TABLE sales.t1", HiveOperationType.CREATETABLE, null, database("sales"));
        check(userSession, "CREATE TABLE hr.t1", HiveOperationType.CREATETABLE, null, database("hr"));

        // the server's password login
        PasswdAuthenticationProvider ldap = (PasswdAuthenticationProvider) ReflectionUtils.newInstance(
                hiveConf.getClass("hive.server2.custom.authentication.class", null), hiveConf);
        // The real password is tried first, then "wrong". Any exception from Authenticate counts
        // as a refusal and is printed with its message.
        for (String attempt : Arrays.asList(password, "wrong")) {
            try {
                ldap.Authenticate(user, attempt);
                System.out.println("LDAP login of " + user + " with password " + attempt + ": accepted");
            } catch (Exception e) {
                System.out.println("LDAP login of " + user + " with password " + attempt + ": refused (" + e.getMessage() + ")");
            }
        }

        // the scheduler's pool configuration (the server made the FAIR_SCHEDULER container and its
        // pools production and test when the engine registered) and submit check
        QuotaVo pool = new QuotaVo(component, Arrays.asList("FAIR_SCHEDULER", "etl"));
        // Each property becomes one element of the etl pool in the scheduler XML.
        Map<String, Object> props = new HashMap<>();
        props.put("schedulingMode", "FAIR");
        props.put("weight", 3);
        props.put("minShare", 2);
        pool.setProperties(props);
        admin.addQuota(pool);
        // SUBMIT is granted on the queue path QUEUE, root, etl, which the dotted name "root.etl"
        // below maps to.
        admin.grant(EntityPermissionVo.UserPerm(user, new PermissionVo(component, Arrays.asList("QUEUE", "root", "etl"), "SUBMIT")));
        GuardianSchedulerConfProvider scheduler = new GuardianSchedulerConfProvider(hiveConf);
        // "FAIR" selects the fair scheduler's allocations.
        try (InputStream xml = scheduler.getConfigurationInputStream("FAIR")) {
            System.out.println("fair scheduler configuration: " + new String(xml.readAllBytes(), StandardCharsets.UTF_8));
        }
        // root.etl carries the grant and root.adhoc does not, so the two lines should differ.
        for (String queue : Arrays.asList("root.etl", "root.adhoc")) {
            System.out.println("submit to " + queue + ": " + (scheduler.checkPermission(AccessType.SUBMIT_APP,
                    new PrivilegedEntity(PrivilegedEntity.EntityType.QUEUE, queue), user) ? "allowed" : "refused"));
        }

        // the PL/SQL function hook
        admin.grant(EntityPermissionVo.UserPerm(user,
                new PermissionVo(component, Arrays.asList("FUNCTION", "sales", "f(int)"), "EXEC_FUNC")));
        GuardianPLFunctionHook hook = new GuardianPLFunctionHook();
        // f with the single parameter type int matches the granted "f(int)". g with no parameters
        // has no grant, and its refusal is caught and printed.
        for (PLFuncNameInfoEqualityWrapper function : Arrays.asList(
                new PLFuncNameInfoEqualityWrapper("sales", "f", Collections.singletonList("int")),
                new PLFuncNameInfoEqualityWrapper("sales", "g", Collections.emptyList()))) {
            try {
                hook.onExec(new HookContext(user, Collections.singleton(function)));
                System.out.println("exec " + function.getDisplayNameWithParamList() + ": allowed");
            } catch (Exception e) {
                System.out.println("exec " + function.getDisplayNameWithParamList() + ": refused (" + e.getMessage() + ")");
            }
        }

        // DROP USER, and the example's pool goes
        adminSession.dropUser(user);
        // The pool is deleted through the same QuotaVo it was added with, leaving the server's own
        // pools in place.
        admin.deleteQuota(pool);
    }

    private static HiveAuthorizer session(HiveAuthorizerFactory factory, HiveConf hiveConf, String userName) throws Exception {
        // Each session is a new authorizer whose lambda supplies the given user name, marked as a
        // HIVESERVER2 client.
        return factory.createHiveAuthorizer(null, hiveConf, () -> userName,
                new HiveAuthzSessionContext(HiveAuthzSessionContext.CLIENT_TYPE.HIVESERVER2, userName));
    }

    private static void check(HiveAuthorizer session, String statement, HiveOperationType op,
                              HivePrivilegeObject input, HivePrivilegeObject output) {
        try {
            // A null input or output becomes an empty list, so each statement passes at most one
            // object on either side.
            session.checkPrivileges(op, input == null ? Collections.emptyList() : Collections.singletonList(input),
                    output == null ? Collections.emptyList() : Collections.singletonList(output), CTX);
            System.out.println(statement + ": allowed");
        } catch (Exception e) {
            System.out.println(statement + ": refused (" + e.getMessage() + ")");
        }
    }

    private static List<HivePrivilege> privilege(String name) {
        return Collections.singletonList(new HivePrivilege(name, null));
    }

    private static HivePrivilegeObject table(String db, String table) {
        return new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW, db, table);
    }

    private static HivePrivilegeObject database(String db) {
        return new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, db, null);
    }
}
