/*
 * Tests the inceptor plug-in's authorizer, scheduler configuration provider and PL/SQL function
 * hook against a live Guardian server. setUp probes the configured port and boots the server in
 * this JVM only when nothing answers. It then reads the engine's component, builds the authorizer
 * factory and an admin client, and adds one fresh user that every test grants to. The static
 * fields are shared by all tests and are set only by setUp, so authorizer() and the admin calls
 * depend on it having run. tearDown removes the user and the etl pool added by the scheduler test.
 */
package io.zennenex.guardian.plugins.inceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.server.boot.GuardianServerBootApplication;
import io.zennenex.inceptor.scheduler.AccessType;
import io.zennenex.inceptor.scheduler.PrivilegedEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.hooks.HookContext;
import org.apache.hadoop.hive.ql.pl.parse.PLFuncNameInfoEqualityWrapper;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAccessControlException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizer;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveOperationType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/**
 * The plug-in's jobs against the Guardian server on the port guardian-site.xml in
 * src/test/resources names (18391 in the build): started in this JVM unless something answers
 * there already.
 */
class GuardianServerJobsTest {
    /**
     * The user name is "incuser" plus the current milliseconds in base 36 (1000 ms would give
     * "rs"), so each run adds a user no earlier run left behind.
     */
    private static final String USER = "incuser" + Long.toString(System.currentTimeMillis(), 36);
    /**
     * One empty context is shared by every checkPrivileges call; no statement text is set on it.
     */
    private static final HiveAuthzContext CTX = new HiveAuthzContext();

    private static HiveConf hiveConf;
    private static String component;
    private static String adminName;
    private static GuardianAdmin admin;
    private static GuardianHiveAuthorizerFactory factory;

    @BeforeAll
    static void setUp() throws Exception {
        GuardianConfiguration conf = new GuardianConfiguration();
        // The port comes from the Guardian configuration and falls back to 0 when the variable is
        // unset.
        int port = conf.getInt(GuardianVars.GUARDIAN_SERVER_BIND_PORT.varname, 0);
        // When something already listens on the port, that server is reused and none is started
        // here.
        if (!answers(port)) {
            // the realm and KDC of the directory, for the server's Kerberos logins
            System.setProperty("java.security.krb5.conf", new File("../hosts/directory/krb5.conf").getAbsolutePath());
            // The port is passed as a Spring argument so the embedded server binds to the port the
            // clients read from the same configuration.
            SpringApplication.run(GuardianServerBootApplication.class, "--server.port=" + port);
        }
        hiveConf = new HiveConf();
        // The engine's service id is used as the permission component in every grant, quota and
        // deletion below.
        component = hiveConf.get("hive.service.id");
        // registers the engine as a service of the server, which grants ADMIN on it to admin and
        // ACCESS to the role public every user holds
        factory = new GuardianHiveAuthorizerFactory();
        // The component is set on the configuration before the admin client is built from it, so
        // the admin's grants and quotas address the engine's component.
        conf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
        admin = GuardianAdminFactory.getInstance(conf);
        // The connection user is the admin; it acts as the grantor and as the user of the admin
        // authorizer.
        adminName = conf.get(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname);
        UserVo user = new UserVo(USER);
        // The password is derived from the user name, e.g. "Pw-incuser…".
        user.setUserPassword("Pw-" + USER);
        admin.addUser(user);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // admin stays null when setUp failed before creating it, and then there is nothing to
        // clean up.
        if (admin != null) {
            admin.delUser(new UserVo(USER));
            // Only the etl pool is deleted; the production and test pools the server made at
            // registration are kept.
            admin.deleteQuota(new QuotaVo(component, Arrays.asList("FAIR_SCHEDULER", "etl")));
        }
    }

    @Test
    void authorizerAllowsGrantedPrivilegesAndRefusesOthers() throws Exception {
        HiveAuthorizer adminAuthorizer = authorizer(adminName);
        HivePrincipal user = new HivePrincipal(USER, HivePrincipalType.USER);
        HivePrincipal grantor = new HivePrincipal(adminName, HivePrincipalType.USER);
        // The grants rely on the privilege name resolving regardless of case: SELECT here is
        // uppercase and "create" below is lowercase.
        adminAuthorizer.grantPrivileges(Collections.singletonList(user), privilege("SELECT"), table("sales", "orders"), grantor, false);
        adminAuthorizer.grantPrivileges(Collections.singletonList(user), privilege("create"), database("sales"), grantor, false);

        HiveAuthorizer userAuthorizer = authorizer(USER);
        // The query reads only the granted table, so it passes; the same query on sales.customers
        // must throw.
        userAuthorizer.checkPrivileges(HiveOperationType.QUERY, Collections.singletonList(table("sales", "orders")),
                Collections.emptyList(), CTX);
        assertThrows(HiveAccessControlException.class, () -> userAuthorizer.checkPrivileges(HiveOperationType.QUERY,
                Collections.singletonList(table("sales", "customers")), Collections.emptyList(), CTX));
        // The outputs hold both the database and the new table; CREATE on the database alone is
        // expected to cover both, while database hr without a grant is refused.
        userAuthorizer.checkPrivileges(HiveOperationType.CREATETABLE, Collections.emptyList(),
                Arrays.asList(database("sales"), table("sales", "t1")), CTX);
        assertThrows(HiveAccessControlException.class, () -> userAuthorizer.checkPrivileges(HiveOperationType.CREATETABLE,
                Collections.emptyList(), Collections.singletonList(database("hr")), CTX));
    }

    @Test
    void grantWithoutGrantOptionIsRefused() throws Exception {
        HivePrincipal user = new HivePrincipal(USER, HivePrincipalType.USER);
        // The user holds no grant option, so granting SELECT to the admin must throw.
        assertThrows(HiveAccessControlException.class, () -> authorizer(USER).grantPrivileges(
                Collections.singletonList(new HivePrincipal(adminName, HivePrincipalType.USER)), privilege("SELECT"),
                table("sales", "orders"), user, false));
    }

    @Test
    void schedulerConfProviderServesFairSchedulerXmlFromQuotas() throws Exception {
        // the server made the FAIR_SCHEDULER container and its pools production and test when the
        // engine registered
        QuotaVo pool = new QuotaVo(component, Arrays.asList("FAIR_SCHEDULER", "etl"));
        Map<String, Object> props = new HashMap<>();
        props.put("schedulingMode", "FAIR");
        props.put("weight", 3);
        props.put("minShare", 2);
        pool.setProperties(props);
        admin.addQuota(pool);

        GuardianSchedulerConfProvider provider = new GuardianSchedulerConfProvider(hiveConf);
        try (InputStream xml = provider.getConfigurationInputStream("FAIR")) {
            // The comparison is exact: pool order (test, production, etl), element order and the
            // absence of whitespace all matter. The etl values are the 3 and 2 set above.
            assertEquals("<allocations>"
                    + "<pool name=\"test\"><schedulingMode>FIFO</schedulingMode><weight>2</weight><minShare>3</minShare></pool>"
                    + "<pool name=\"production\"><schedulingMode>FAIR</schedulingMode><weight>1</weight><minShare>2</minShare></pool>"
                    + "<pool name=\"etl\"><schedulingMode>FAIR</schedulingMode><weight>3</weight><minShare>2</minShare></pool>"
                    + "</allocations>", new String(xml.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void schedulerConfProviderChecksSubmitOnPools() throws Exception {
        // The grant names the queue as the path QUEUE, root, etl. The check below names it by its
        // dotted name "root.etl", which maps to the same path.
        admin.grant(EntityPermissionVo.UserPerm(USER,
                new PermissionVo(component, Arrays.asList("QUEUE", "root", "etl"), "SUBMIT")));
        GuardianSchedulerConfProvider provider = new GuardianSchedulerConfProvider(hiveConf);
        assertTrue(provider.checkPermission(AccessType.SUBMIT_APP,
                new PrivilegedEntity(PrivilegedEntity.EntityType.QUEUE, "root.etl"), USER));
        // An ungranted queue yields false rather than an exception.
        assertFalse(provider.checkPermission(AccessType.SUBMIT_APP,
                new PrivilegedEntity(PrivilegedEntity.EntityType.QUEUE, "root.adhoc"), USER));
    }

    @Test
    void plFunctionHookChecksExecution() throws Exception {
        admin.grant(EntityPermissionVo.UserPerm(USER,
                new PermissionVo(component, InceptorPermUtil.convertFunction("sales", "f(int)"), "EXEC_FUNC")));
        GuardianPLFunctionHook hook = new GuardianPLFunctionHook();
        hook.onExec(new HookContext(USER, Collections.singleton(
                new PLFuncNameInfoEqualityWrapper("sales", "f", Collections.singletonList("int")))));
        assertThrows(HiveAccessControlException.class, () -> hook.onExec(new HookContext(USER, Collections.singleton(
                new PLFuncNameInfoEqualityWrapper("sales", "g", Collections.emptyList())))));
    }

    private static HiveAuthorizer authorizer(String userName) throws Exception {
        // Each call builds a new authorizer whose lambda supplies the given user name and whose
        // session is marked as a HIVESERVER2 client.
        return factory.createHiveAuthorizer(null, hiveConf, () -> userName,
                new HiveAuthzSessionContext(HiveAuthzSessionContext.CLIENT_TYPE.HIVESERVER2, userName));
    }

    private static List<HivePrivilege> privilege(String name) {
        // The null argument gives a privilege with no column list.
        return Collections.singletonList(new HivePrivilege(name, null));
    }

    private static HivePrivilegeObject table(String db, String table) {
        return new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW, db, table);
    }

    private static HivePrivilegeObject database(String db) {
        // A database object carries no object name.
        return new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, db, null);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
