package io.zennenex.guardian.server.boot.client;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.model.*;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.util.*;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class ZzClientExploreTest extends GuardianServerTestBase {
  interface C { Object call() throws Exception; }
  static void p(String what, C c) {
    try {
      Object r = c.call();
      String s = String.valueOf(r);
      System.out.println("CEXPLORE OK " + what + " -> " + (s.length() > 400 ? s.substring(0, 400) : s));
    } catch (Throwable t) {
      System.out.println("CEXPLORE FAIL " + what + " -> " + t);
    }
  }

  @Test
  void explore() throws Exception {
    String s = "c" + System.nanoTime() % 100000;
    String comp = "svc" + s;
    GuardianConfiguration conf = new GuardianConfiguration();
    conf.set("guardian.connection.username", ADMIN);
    conf.set("guardian.connection.password", ADMIN_PASSWORD);
    conf.set("guardian.permission.component", comp);
    conf.setBoolean("guardian.client.cache.enabled", false);
    conf.setBoolean("guardian.client.heartbeat.report.enabled", false);
    GuardianClient client = GuardianClientFactory.getInstance(conf);
    GuardianAdmin admin = GuardianAdminFactory.getInstance(conf);
    p("register", () -> { client.register("TESTSVC", comp, "d", new HashMap<>(Map.of("a", "b"))); return null; });
    p("listServices", () -> admin.listRegisteredServices());
    p("heartbeat", () -> { ((io.zennenex.guardian.client.HeartbeatSender) client).sendHeartbeat(); return null; });
    p("getUser", () -> client.getUser(ADMIN));
    p("getUsers", () -> client.getUsers());
    p("getUsersPrefix", () -> client.getUsers("adm"));
    p("getUsersPaged", () -> client.getUsers(10, null, true));
    p("addUser", () -> { UserVo u = new UserVo("u" + s); u.setUserPassword("User-Pw-2024"); admin.addUser(u); return null; });
    p("updateUser", () -> { UserVo u = new UserVo("u" + s); u.setFullName("Full"); admin.updateUser(u); return client.getUser("u" + s); });
    p("addGroup", () -> { admin.addGroup(new GroupVo("g" + s)); return client.getGroup("g" + s); });
    p("getGroups", () -> client.getGroups());
    p("assignGroup", () -> { admin.assign(EntityGroupVo.UserGroup("u" + s, "g" + s)); return client.getGroup("g" + s); });
    p("addGroupOwner", () -> { admin.addGroupOwner("g" + s, "u" + s); return client.findOwners("g" + s, false); });
    p("ownedGroups", () -> client.findOwnedGroups("u" + s, false));
    p("addRole", () -> { admin.addRole(new RoleVo("r" + s)); return client.getRole("r" + s); });
    p("getRoles", () -> client.getRoles());
    p("assignRole", () -> { admin.assign(EntityRoleVo.UserRole("u" + s, "r" + s)); return client.getRole("r" + s); });
    PermissionVo perm = new PermissionVo(comp, Arrays.asList("db1", "t1"), "SELECT");
    p("addPermission", () -> { admin.addPermission(perm); return null; });
    p("checkBefore", () -> client.checkAccess("u" + s, perm));
    p("grantRole", () -> { admin.grant(EntityPermissionVo.RolePerm("r" + s, perm)); return null; });
    p("checkAfter", () -> client.checkAccess("u" + s, perm));
    p("checkList", () -> client.checkAccess("u" + s, Arrays.asList(perm)));
    p("checkAny", () -> client.checkAnyAccess("u" + s, Arrays.asList(new PermissionVo(comp, Arrays.asList("db1", "t2"), "SELECT"), perm)));
    p("checkInherited", () -> client.checkAccess("u" + s, new PermissionVo(comp, Arrays.asList("db1", "t1", "c1"), "SELECT"), true));
    p("userPerms", () -> client.userPermissions("u" + s, comp));
    p("rolePerms", () -> client.rolePermissions("r" + s, comp));
    p("groupPerms", () -> client.groupPermissions("g" + s, comp));
    p("listPerms", () -> client.listPermissions(comp));
    p("searchPerms", () -> client.searchPermissions(comp, Arrays.asList("db1"), true));
    p("searchPermsP", () -> client.searchPermissions("r" + s, PrincipalType.ROLE, comp, null, true));
    p("searchPermsVo", () -> client.searchPermissions(perm));
    p("searchPrincipals", () -> client.searchAuthorizedPrincipals(comp, Arrays.asList("db1", "t1"), "SELECT", true));
    p("dataNodes", () -> client.userAuthorizedDataNodes("u" + s, comp, Arrays.asList("db1"), "SELECT", null));
    p("revoke", () -> { admin.revoke(EntityPermissionVo.RolePerm("r" + s, perm)); return client.checkAccess("u" + s, perm); });
    p("grantUser", () -> { admin.grant(EntityPermissionVo.UserPerm("u" + s, perm)); return client.checkAccess("u" + s, perm); });
    QuotaVo q = new QuotaVo(comp, Arrays.asList("db1"));
    p("addQuota", () -> { q.setProperties(new HashMap<>(Map.of("space", "100"))); admin.addQuota(q); return null; });
    p("readQuota", () -> client.readQuota(new QuotaVo(comp, Arrays.asList("db1"))));
    p("listQuotas", () -> client.listQuotas(comp, null));
    p("deleteQuota", () -> { admin.deleteQuota(new QuotaVo(comp, Arrays.asList("db1"))); return null; });
    p("createToken", () -> { AccessTokenVo t = new AccessTokenVo("t" + s); return admin.createAccessToken(t); });
    p("tokensByOwner", () -> client.getAccessTokenByOwner(ADMIN));
    p("authWithToken", () -> {
      AccessTokenVo t = admin.createAccessToken(new AccessTokenVo("t2" + s));
      GuardianConfiguration c2 = new GuardianConfiguration(conf);
      c2.set("guardian.client.auth.mode", "TOKEN");
      c2.set("guardian.client.access.token", t.getContent());
      GuardianClient tc = GuardianClientFactory.getInstance(c2);
      return tc.getUser(ADMIN);
    });
    p("authWithToken2", () -> {
      AccessTokenVo t = admin.createAccessToken(new AccessTokenVo("t3" + s));
      GuardianConfiguration c2 = new GuardianConfiguration(conf);
      c2.set("guardian.connection.password", "x");
      return GuardianClientFactory.getInstance(c2).authWithAccessToken(t.getContent()).getRoles();
    });
    p("createLabel", () -> admin.createLabel(new LabelVo("l" + s)));
    p("tagUser", () -> { admin.tagUser("u" + s, "l" + s); return client.getUsersByLabel("l" + s); });
    p("labelByName", () -> client.getLabelByName("l" + s));
    p("userLabels", () -> client.getUserlabels("u" + s));
    p("allLabels", () -> client.getAllLabels());
    p("untagUser", () -> { admin.untagUser("u" + s, "l" + s); return client.getUsersByLabel("l" + s); });
    p("deleteLabel", () -> { admin.deleteLabel(new LabelVo("l" + s)); return null; });
    p("getPolicies", () -> client.getPolicies());
    p("getPoliciesC", () -> client.getPolicies(comp));
    p("getStatements", () -> client.getStatements());
    p("policyUpdateTime", () -> client.getPolicyUpdateTime(comp));
    p("addPolicy", () -> { PolicyVo pv = new PolicyVo(); pv.setServiceName(comp); return admin.addPolicy(pv); });
    p("adminRoles", () -> client.getAdminRoles());
    p("hasRole", () -> client.checkHasAdminRole(ADMIN, Arrays.asList("super-admin")));
    p("hasAnyRole", () -> client.checkHasAnyAdminRole("u" + s, Arrays.asList("super-admin")));
    p("assignedRoles", () -> client.getAssignedRoles(ADMIN));
    p("pwPolicy", () -> client.getPasswordPolicy());
    p("health", () -> client.getHealthStatus());
    p("effective", () -> client.getEffectiveService(comp));
    p("keytab", () -> client.getKeytab("u" + s).length);
    p("authenticate", () -> client.authenticate("u" + s, "User-Pw-2024"));
    p("lock", () -> { admin.lockUser(new UserVo("u" + s)); admin.unlockUser(new UserVo("u" + s)); return null; });
    p("delUserPerm", () -> { admin.delPermission(perm); return null; });
    p("delRole", () -> { admin.delRole(new RoleVo("r" + s)); return null; });
    p("delGroup", () -> { admin.delGroup(new GroupVo("g" + s)); return null; });
    p("delUser", () -> { admin.delUser(new UserVo("u" + s)); return null; });
    p("removeService", () -> { ServiceVo sv = new ServiceVo(); sv.setServiceType("TESTSVC"); sv.setServiceName(comp); admin.removeService(sv); return null; });
  }
}
