/*
 * Exercises the client library against a live server: GuardianAdmin makes every change and
 * GuardianClient reads it back. Both are built by the factories from conf, which logs in as the
 * administrator under a component name that carries the run suffix. Each test creates its users,
 * roles, permissions or services, asserts what the client reports, then removes them. Timing
 * matters only in the cache test, where a second client with caching and heartbeats switched on is
 * polled through await until its background work reflects the administrator's grants, revokes and
 * quotas.
 */
package io.zennenex.guardian.server.boot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.client.cache.metrics.PeriodCacheMetricsDisplay;
import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The client library (003) against the server: GuardianClient and GuardianAdmin from the factories,
 * configured in code on top of the guardian-site.xml the server reads too.
 */
class ClientJobsTest extends GuardianServerTestBase {
  /**
   * An eight-character random suffix goes on every user, role, group, label and component name, so
   * repeated runs against the same server do not meet each other's objects.
   */
  private static final String S = UUID.randomUUID().toString().substring(0, 8);

  /** A client configuration for one component, logging in as the administrator. */
  private static GuardianConfiguration conf(String component) {
    // Every test starts from this: administrator credentials, one component, and caching and
    // heartbeat reporting off, so no client here runs background work unless a test switches it
    // back on.
    GuardianConfiguration conf = new GuardianConfiguration();
    conf.set("guardian.connection.username", ADMIN);
    conf.set("guardian.connection.password", ADMIN_PASSWORD);
    conf.set("guardian.permission.component", component);
    conf.setBoolean("guardian.client.cache.enabled", false);
    conf.setBoolean("guardian.client.heartbeat.report.enabled", false);
    return conf;
  }

  /**
   * Polls up to 50 times with 200 ms sleeps, about 10 seconds in all, then evaluates the condition
   * once more inside assertTrue; a condition that never holds fails the test instead of hanging
   * it, and one that turns true after the last sleep still passes.
   */
  private static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 50 && !condition.call(); i++) {
      Thread.sleep(200);
    }
    assertTrue(condition.call());
  }

  @Test
  void adminCrudShowsInLookupsAndLabels() throws Exception {
    // Admin and client share one component configuration, so the client's lookups see what the
    // admin has just written.
    GuardianAdmin admin = GuardianAdminFactory.getInstance(conf("crud" + S));
    GuardianClient client = GuardianClientFactory.getInstance(conf("crud" + S));
    UserVo user = new UserVo("u" + S);
    user.setUserPassword("User-Pw-2024");
    admin.addUser(user);
    user.setFullName("Full Name");
    admin.updateUser(user);
    admin.addGroup(new GroupVo("g" + S));
    // The user is first put in the group and then made its owner; findOwnedGroups below expects
    // exactly this group as the first result.
    admin.assign(EntityGroupVo.UserGroup("u" + S, "g" + S));
    admin.addGroupOwner("g" + S, "u" + S);
    admin.addRole(new RoleVo("r" + S));
    admin.assign(EntityRoleVo.UserRole("u" + S, "r" + S));
    admin.createLabel(new LabelVo("l" + S));
    admin.tagUser("u" + S, "l" + S);

    // Each lookup reads the state built above: the updated full name, the single group and role
    // member, the labelled user, and a password check with the password set before addUser.
    assertEquals("Full Name", client.getUser("u" + S).getFullName());
    assertEquals(Collections.singletonList("u" + S), client.getGroup("g" + S).getUsers());
    assertEquals("g" + S, client.findOwnedGroups("u" + S, false).get(0).getGroupName());
    assertEquals(Collections.singletonList("u" + S), client.getRole("r" + S).getUsers());
    assertEquals(Collections.singletonList("u" + S), client.getUsersByLabel("l" + S));
    assertTrue(client.authenticate("u" + S, "User-Pw-2024"));
    assertEquals("u" + S, client.getUgi("u" + S).getShortUserName());

    // Cleanup runs in reverse of setup; an empty getUsers result for the name shows the user is
    // gone.
    admin.untagUser("u" + S, "l" + S);
    admin.deleteLabel(new LabelVo("l" + S));
    admin.delRole(new RoleVo("r" + S));
    admin.delGroup(new GroupVo("g" + S));
    admin.delUser(user);
    assertTrue(client.getUsers("u" + S).isEmpty());
  }

  @Test
  void permissionsAreCheckedAndSearched() throws Exception {
    String component = "perm" + S;
    GuardianAdmin admin = GuardianAdminFactory.getInstance(conf(component));
    GuardianClient client = GuardianClientFactory.getInstance(conf(component));
    UserVo user = new UserVo("pu" + S);
    user.setUserPassword("User-Pw-2024");
    admin.addUser(user);
    admin.addRole(new RoleVo("pr" + S));
    admin.assign(EntityRoleVo.UserRole("pu" + S, "pr" + S));
    // The two permissions differ only in the last data-source element, and the second is never
    // granted, so it separates the all-of and any-of checks.
    PermissionVo table = new PermissionVo(component, Arrays.asList("db1", "t1"), "SELECT");
    PermissionVo other = new PermissionVo(component, Arrays.asList("db1", "t2"), "SELECT");
    admin.addPermission(table);
    // A permission that exists but is granted to nobody still checks false.
    assertFalse(client.checkAccess("pu" + S, table));

    // The grant goes to the role; the user passes the check only through its role assignment.
    admin.grant(EntityPermissionVo.RolePerm("pr" + S, table));
    assertTrue(client.checkAccess("pu" + S, table));
    // With a list, checkAccess needs every permission and fails on the ungranted one, while
    // checkAnyAccess passes on table alone.
    assertFalse(client.checkAccess("pu" + S, Arrays.asList(table, other)));
    assertTrue(client.checkAnyAccess("pu" + S, Arrays.asList(other, table)));
    // c1 sits one level below t1; the test expects the boolean argument to decide whether the
    // table grant also answers for the column.
    PermissionVo column = new PermissionVo(component, Arrays.asList("db1", "t1", "c1"), "SELECT");
    assertTrue(client.checkAccess("pu" + S, column, true));
    assertFalse(client.checkAccess("pu" + S, column, false));
    assertTrue(client.userPermissions("pu" + S, component).contains(table));
    // Searching under db1 with subtree true finds the grant on db1/t1, and its first result names
    // the role that holds it.
    assertEquals("pr" + S, client.searchPermissions(component, Collections.singletonList("db1"), true)
        .get(0).getName());
    assertEquals(1, client.searchPermissions("pr" + S, PrincipalType.ROLE, component, null, true).size());
    assertTrue(client.searchAuthorizedPrincipals(component, table.getDataSource(), "SELECT", true)
        .getUsers().contains("pu" + S));
    // Of db1's children, only t1 carries SELECT for the user, so the result is that one name.
    assertEquals(Collections.singletonList("t1"),
        client.userAuthorizedDataNodes("pu" + S, component, Collections.singletonList("db1"), "SELECT", null));

    // Revoking the role's grant takes the access away again.
    admin.revoke(EntityPermissionVo.RolePerm("pr" + S, table));
    assertFalse(client.checkAccess("pu" + S, table));
    admin.delRole(new RoleVo("pr" + S));
    admin.delUser(user);
  }

  /**
   * A service registers as the plug-ins do; its heartbeats reach the server, and the cache updater
   * keeps CheckAccessCache and QuotaCache in step with grants, revokes and quotas on the server.
   */
  @Test
  void heartbeatsAndCachesFollowTheServer() throws Exception {
    String component = "cache" + S;
    GuardianAdmin admin = GuardianAdminFactory.getInstance(conf(component));
    GuardianClientFactory.getInstance(conf(component)).register("TESTSVC", component, "a service",
        new HashMap<>(Collections.singletonMap("k", "v")));
    UserVo user = new UserVo("cu" + S);
    user.setUserPassword("User-Pw-2024");
    admin.addUser(user);
    PermissionVo table = new PermissionVo(component, Arrays.asList("db1", "t1"), "SELECT");
    admin.addPermission(table);
    // Taken after the first client registered the service; that client has heartbeats off, so a
    // later heartbeat timestamp can only come from the cached client built below.
    long registered = System.currentTimeMillis();

    GuardianConfiguration cached = conf(component);
    cached.setBoolean("guardian.client.cache.enabled", true);
    // Update period and heartbeat interval of 200 ms keep both background jobs well inside the
    // roughly 10 seconds each await allows.
    cached.setLong("guardian.client.cache.expired.time", 0);
    cached.setLong("guardian.client.cache.update.period", 200);
    cached.setBoolean("guardian.client.heartbeat.report.enabled", true);
    cached.setLong("guardian.client.heartbeat.report.interval", 200);
    // The cast reaches the caches of the REST implementation, which the GuardianClient interface
    // used elsewhere does not expose.
    RestClientImpl client = (RestClientImpl) GuardianClientFactory.getInstance(cached);
    try {
      // The first check stores FALSE in CheckAccessCache and the second should be answered from
      // it; that repeat also supplies the hit the metrics assertion at the end looks for.
      assertFalse(client.checkAccess("cu" + S, table));
      assertFalse(client.checkAccess("cu" + S, table));
      assertEquals(Boolean.FALSE, client.getCheckAccessCache().get("cu" + S, table));
      admin.grant(EntityPermissionVo.UserPerm("cu" + S, table));
      // No checkAccess call follows the grant, so only the periodic updater can turn the cached
      // FALSE into TRUE.
      await(() -> Boolean.TRUE.equals(client.getCheckAccessCache().get("cu" + S, table)));
      admin.revoke(EntityPermissionVo.UserPerm("cu" + S, table));
      // After the revoke the test expects the entry to be dropped rather than set to FALSE, and a
      // fresh check then answers false from the server.
      await(() -> client.getCheckAccessCache().get("cu" + S, table) == null);
      assertFalse(client.checkAccess("cu" + S, table));

      QuotaVo quota = new QuotaVo(component, Collections.singletonList("db1"));
      // No quota exists yet for db1, so readQuota returns null.
      assertNull(client.readQuota(quota));
      quota.setProperties(new HashMap<>(Collections.singletonMap("space", "100")));
      admin.addQuota(quota);
      // The test waits for getWhetherExisting to return null before reading, and then expects
      // readQuota and the cache itself to hold the properties just added on the server.
      await(() -> client.getQuotaCache().getWhetherExisting(quota) == null);
      assertEquals("100", client.readQuota(quota).getProperties().get("space"));
      assertEquals(quota.getProperties(), client.getQuotaCache().get(quota).getProperties());

      // The service's last heartbeat must be newer than the time noted after registration, which
      // proves the cached client's reports reach the server.
      await(() -> admin.listRegisteredServices().stream().anyMatch(service ->
          component.equals(service.getServiceName()) && service.getLastHeartbeatTimestamp() > registered));

      // The cast to the Logback Logger gives access to addAppender; the ListAppender collects only
      // what this one display call logs and is detached right after.
      Logger log = (Logger) LoggerFactory.getLogger(PeriodCacheMetricsDisplay.class);
      ListAppender<ILoggingEvent> reports = new ListAppender<>();
      reports.start();
      log.addAppender(reports);
      PeriodCacheMetricsDisplay.getInstance().display();
      log.detachAppender(reports);
      // (?s) lets .* span the lines of a multi-line report; [1-9] makes a zero hit count fail the
      // match.
      assertTrue(reports.list.stream().map(ILoggingEvent::getFormattedMessage).anyMatch(report ->
          report.startsWith("Metrics for cache [CheckAccessCache-")
              && report.matches("(?s).*accumulatedHitCount, value=[1-9].*")), reports.list.toString());
    } finally {
      // Runs even when an assertion fails: the client is closed first, then the quota, user and
      // service made here are deleted.
      client.close();
      admin.deleteQuota(new QuotaVo(component, Collections.singletonList("db1")));
      admin.delUser(user);
      admin.removeService(new ServiceVo("TESTSVC", component));
    }
  }

  /**
   * An access token makes later calls run as its owner; services and policies are listed and
   * removed.
   */
  @Test
  void accessTokensServicesAndPolicies() throws Exception {
    String component = "tok" + S;
    GuardianAdmin admin = GuardianAdminFactory.getInstance(conf(component));
    GuardianClient client = GuardianClientFactory.getInstance(conf(component));
    UserVo user = new UserVo("tu" + S);
    user.setUserPassword("User-Pw-2024");
    admin.addUser(user);
    // A second configuration logs in as the new user, so the token is created by its owner and not
    // by the administrator.
    GuardianConfiguration userConf = conf(component);
    userConf.set("guardian.connection.username", "tu" + S);
    userConf.set("guardian.connection.password", "User-Pw-2024");
    GuardianAdmin asUser = GuardianAdminFactory.getInstance(userConf);
    AccessTokenVo token = asUser.createAccessToken(new AccessTokenVo("t" + S));
    // Only owners may read their tokens: the administrator's client is refused until it sends the
    // token, and then it is served as the owner.
    assertEquals(403, assertThrows(GuardianClientException.class,
        () -> client.getAccessTokenByOwner("tu" + S)).getReturnCode());
    // The returned client sends the token; reading the owner's tokens now works, while reading the
    // administrator's is refused with 403.
    GuardianClient asOwner = client.authWithAccessToken(token.getContent());
    assertEquals("t" + S, asOwner.getAccessTokenByOwner("tu" + S).get(0).getName());
    assertEquals(403, assertThrows(GuardianClientException.class,
        () -> asOwner.getAccessTokenByOwner(ADMIN)).getReturnCode());
    // The token is deleted by its owner, and login is called on the original client before it is
    // used again.
    asUser.deleteAccessTokenVo(token.getId());
    client.login();

    client.register("TESTSVC", component, "a service", new HashMap<>());
    // getEffectiveService reports the type given at registration for this component.
    assertEquals("TESTSVC", client.getEffectiveService(component).getServiceType());
    PolicyVo policy = new PolicyVo();
    policy.setServiceName(component);
    // The policy carries only the service name; its server-assigned id is used for the lookup and
    // the delete.
    long id = admin.addPolicy(policy).getId();
    assertEquals(id, client.getPolicies(component).get(0).getId());
    admin.deletePolicy(id);
    assertTrue(client.getPolicies(component).isEmpty());
    admin.removeService(new ServiceVo("TESTSVC", component));
    // Once the service is removed, the lookup fails with return code 56001, the same code the
    // policy-timestamp request for an unknown service gets in AccessControlJobsTest.
    assertEquals(56001, assertThrows(GuardianClientException.class,
        () -> client.getEffectiveService(component)).getReturnCode());
    admin.delUser(user);
  }
}
