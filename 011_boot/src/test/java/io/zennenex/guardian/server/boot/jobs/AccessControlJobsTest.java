/*
 * Drives the server's REST jobs over HTTP with JSON bodies built from maps, one test per area:
 * permissions, delegated administration with the password policy, labels, quotas and ABAC
 * policies. Each test logs in as the administrator, creates objects named with the run suffix,
 * checks results through status codes and parsed JSON, and removes what it made. It then sends bad
 * or forbidden requests and asserts both the HTTP status and the return code through assertError.
 * plainUser supplies a session without administrative rights for the 403 cases.
 */
package io.zennenex.guardian.server.boot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Jobs over HTTP: permissions, access checks, delegated administration and the password
 * policy, labels, quotas and ABAC policies, with the errors their code raises.
 */
class AccessControlJobsTest extends GuardianServerTestBase {
  private static final String S = UUID.randomUUID().toString().substring(0, 8);
  /**
   * Used as the data source of the administrative permission granted below; holding it lets a
   * plain user list permissions.
   */
  private static final String REVIEW_MGR = "org.apache.directory.fortress.core.impl.ReviewMgrImpl";

  /** A user without administrative rights, created once per run; returns its session cookie. */
  private static String plainUser() throws Exception {
    call("POST", "/api/v1/users", Map.of("userName", "ac" + S, "userPassword", "Plain-Pw-2024"),
        login(ADMIN, ADMIN_PASSWORD));
    return login("ac" + S, "Plain-Pw-2024");
  }

  /**
   * Every permission here belongs to the HDFS component; the varargs become the path elements of
   * its data source, for example "/", "pX", "a".
   */
  private static Map<String, Object> perm(String action, String... dataSource) {
    return Map.of("component", "HDFS", "dataSource", List.of(dataSource), "action", action);
  }

  private static Map<String, Object> grant(String name, String type, Map<String, Object> perm) {
    return Map.of("name", name, "principalType", type, "permissionVo", perm);
  }

  @Test
  void permissionsAreGrantedCheckedMovedRenamedAndRevoked() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    plainUser();
    String user = "ac" + S;
    call("POST", "/api/v1/roles", Map.of("roleName", "pr" + S), admin);
    call("POST", "/api/v1/groups", Map.of("groupName", "pg" + S), admin);
    // READ and WRITE on the same path; only READ is posted, and WRITE first appears through the
    // grants.
    Map<String, Object> read = perm("READ", "/", "p" + S, "a");
    Map<String, Object> write = perm("WRITE", "/", "p" + S, "a");
    assertEquals(200, call("POST", "/api/v1/perms", read, admin).status);
    call("PUT", "/api/v1/perms/grant", grant(user, "USER", read), admin);
    call("PUT", "/api/v1/perms/grant", grant("pr" + S, "ROLE", write), admin);
    call("PUT", "/api/v1/perms/grant", grant("pg" + S, "GROUP", write), admin);

    // Both READ and WRITE are expected under the prefix, so the WRITE grants are expected to
    // create that permission.
    assertEquals(2, call("GET", "/api/v1/perms?component=HDFS&dataSource=/&dataSource=p" + S,
        null, admin).json().size());
    // The per-path lookup is expected to return three entries, one per grant made above.
    assertEquals(3, call("GET", "/api/v1/perms/component/HDFS/dataSource/%2F/p" + S + "/a",
        null, admin).json().size());
    assertEquals(user, call("GET", "/api/v1/perms/search?user=" + user, null, admin).json()
        .get(0).get("name").asText());
    // Under /pX the user holds READ only on the child "a", so that is the single data node.
    assertEquals("[\"a\"]", call("GET", "/api/v1/perms/dataNodes/user/" + user
        + "?dataSource=/&dataSource=p" + S, null, admin).body);
    assertTrue(call("GET", "/api/v1/perms/role/pr" + S, null, admin).body.contains("WRITE"));
    assertTrue(call("GET", "/api/v1/perms/group/pg" + S, null, admin).body.contains("WRITE"));
    // WRITE reaches the role and the group; searchPrincipals is expected to list the group under
    // "groups".
    assertEquals("[\"pg" + S + "\"]", call("GET", "/api/v1/perms/searchPrincipals?component=HDFS"
        + "&dataSource=/&dataSource=p" + S + "&dataSource=a&action=WRITE", null, admin).json()
        .get("groups").toString());
    // The user holds READ but not WRITE, so the all-of check returns 1 and the any-of check
    // returns 0; the same any-of check returns 1 once READ is revoked.
    Map<String, Object> check = Map.of("username", user, "permissions", List.of(read, write));
    assertEquals(1, call("PUT", "/api/v1/perms/check", check, admin).json()
        .get("returnCode").asInt());
    assertEquals(0, call("PUT", "/api/v1/perms/checkAny", check, admin).json()
        .get("returnCode").asInt());

    // The path is moved under /qX, so "pX" is replaced in the returned data source; the rename
    // then moves it back, and the search that follows expects the original path.
    Map<String, Object> obj = Map.of("component", "HDFS", "dataSource", List.of("/", "p" + S, "a"));
    assertEquals("[\"/\",\"q" + S + "\",\"a\"]", call("POST", "/api/v1/perms/move", Map.of(
        "permObjVo", obj, "parentPermObj", Map.of("component", "HDFS",
            "dataSource", List.of("/", "q" + S))), admin).json().get("dataSource").toString());
    call("POST", "/api/v1/perms/rename", Map.of("oldPermObjVo", Map.of("component", "HDFS",
        "dataSource", List.of("/", "q" + S, "a")), "newPermObjVo", obj), admin);
    assertEquals("[{\"component\":\"HDFS\",\"dataSource\":[\"/\",\"p" + S + "\",\"a\"]}]",
        call("GET", "/api/v1/perms/search/dataSources?component=HDFS&dataSource=/&dataSource=p"
            + S + "&subtree=false", null, admin).body);
    call("PUT", "/api/v1/perms/revoke", grant(user, "USER", read), admin);
    assertEquals(1, call("PUT", "/api/v1/perms/checkAny", check, admin).json()
        .get("returnCode").asInt());
    // Deleting with an action removes only READ, which leaves WRITE listed; deleting without an
    // action removes the rest of that path.
    call("DELETE", "/api/v1/perms?component=HDFS&dataSource=/&dataSource=p" + S
        + "&dataSource=a&action=READ", null, admin);
    assertEquals(1, call("GET", "/api/v1/perms?dataSource=/&dataSource=p" + S, null, admin)
        .json().size());
    call("DELETE", "/api/v1/perms?component=HDFS&dataSource=/&dataSource=p" + S + "&dataSource=a",
        null, admin);
    assertEquals("[]", call("GET", "/api/v1/perms?dataSource=/&dataSource=p" + S, null, admin).body);
  }

  @Test
  void permissionErrors() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String plain = plainUser();
    // A plain user gets 403 as both the status and the return code on reads and on grants.
    assertError(403, 403, call("GET", "/api/v1/perms", null, plain));
    assertError(403, 403, call("GET", "/api/v1/perms/role/public", null, plain));
    assertError(403, 403, call("GET", "/api/v1/perms/searchPrincipals?component=HDFS"
        + "&dataSource=x&action=READ", null, plain));
    assertError(403, 403, call("PUT", "/api/v1/perms/grant",
        grant("ac" + S, "USER", perm("READ", "/")), plain));
    // An empty action and a permission without a component are refused with different codes.
    assertError(500, 53030, call("POST", "/api/v1/perms", perm("", "/"), admin));
    assertError(500, 53016, call("POST", "/api/v1/perms",
        Map.of("dataSource", List.of("/"), "action", "READ", "administrative", true), admin));
    // An unknown user in the path and an unknown role in a grant both give 404, each with its own
    // code.
    assertError(404, 1005, call("GET", "/api/v1/perms/user/nobody" + S, null, admin));
    assertError(404, 5006, call("PUT", "/api/v1/perms/grant",
        grant("nobody" + S, "ROLE", perm("READ", "/")), admin));
  }

  @Test
  void administrativeRolesDelegateRightsAndThePasswordPolicyIsKept() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String plain = plainUser();
    String role = "ar" + S;
    Map<String, Object> user = Map.of("name", "ac" + S, "principalType", "USER");
    Map<String, Object> findAny = Map.of("dataSource", List.of(REVIEW_MGR), "action",
        "findAnyPermissions");
    call("POST", "/api/v1/admin/roles", Map.of("roleName", role, "roleDescription", "d"), admin);
    // The update works with and without roleName in the body, so the path gives the role's name.
    assertEquals("e", call("PUT", "/api/v1/admin/roles/" + role, Map.of("roleName", role,
        "roleDescription", "e"), admin).json().get("roleDescription").asText());
    assertEquals("f", call("PUT", "/api/v1/admin/roles/" + role, Map.of("roleDescription", "f"),
        admin).json().get("roleDescription").asText());
    call("PUT", "/api/v1/admin/roles/" + role + "/grant", findAny, admin);
    call("PUT", "/api/v1/admin/roles/" + role + "/assign", user, admin);
    // The same listing returned 403 in permissionErrors; the granted findAnyPermissions permission
    // now lets the plain user through.
    assertEquals(200, call("GET", "/api/v1/perms", null, plain).status);
    assertTrue(call("GET", "/api/v1/admin/roles", null, admin).body.contains(role));
    assertTrue(call("GET", "/api/v1/admin/roles/" + role + "/permissions", null, admin).body
        .contains("findAnyPermissions"));
    assertEquals("ac" + S, call("GET", "/api/v1/admin/roles/" + role + "/assignedUsers", null,
        admin).json().get(0).get("userName").asText());
    assertEquals(role, call("GET", "/api/v1/admin/users/ac" + S + "/roles", null, admin).json()
        .get(0).get("roleName").asText());
    // The user holds this role but not super-admin, so hasRole, which needs all of them, returns 1
    // and hasAnyRole returns 0.
    String roleQuery = "?username=ac" + S + "&adminrole=" + role + "&adminrole=super-admin";
    assertEquals(1, call("GET", "/api/v1/admin/hasRole" + roleQuery, null, plain).json()
        .get("returnCode").asInt());
    assertEquals(0, call("GET", "/api/v1/admin/hasAnyRole" + roleQuery, null, plain).json()
        .get("returnCode").asInt());
    // The revoke takes effect at once: the next listing is refused again.
    call("PUT", "/api/v1/admin/roles/" + role + "/revoke", findAny, admin);
    assertError(403, 403, call("GET", "/api/v1/perms", null, plain));
    call("PUT", "/api/v1/admin/roles/" + role + "/deassign", user, admin);
    assertEquals("[]", call("GET", "/api/v1/admin/users/ac" + S + "/roles", null, admin).body);
    call("DELETE", "/api/v1/admin/roles/" + role, null, admin);
    assertError(404, 9006, call("GET", "/api/v1/admin/roles/" + role, null, admin));

    // Reading revision 1 is expected to return the value just written, while the read without a
    // revision is expected to leave pwdMinClasses null.
    call("PUT", "/api/v1/admin/passwordPolicy", Map.of("pwdMinClasses", 1), admin);
    assertEquals(1, call("GET", "/api/v1/admin/passwordPolicy?revision=1", null, admin).json()
        .get("pwdMinClasses").asInt());
    assertTrue(call("GET", "/api/v1/admin/passwordPolicy", null, admin).json()
        .get("pwdMinClasses").isNull());

    assertError(403, 403, call("GET", "/api/v1/admin/roles", null, plain));
    assertError(403, 403, call("GET", "/api/v1/admin/roles/super-admin/permissions", null, plain));
    assertError(403, 403, call("PUT", "/api/v1/admin/passwordPolicy", Map.of(), plain));
    // A body without a name gives 400 with return code 55006, the same code the label and policy
    // tests get for missing fields.
    assertError(400, 55006, call("POST", "/api/v1/admin/roles", Map.of(), admin));
    // The super-admin role can neither be deleted nor assigned to the default group.
    assertError(500, 51024, call("DELETE", "/api/v1/admin/roles/super-admin", null, admin));
    assertError(500, 51019, call("PUT", "/api/v1/admin/roles/super-admin/assign",
        Map.of("name", "default", "principalType", "GROUP"), admin));
  }

  @Test
  void labelsTagPrincipals() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String label = "l" + S;
    call("POST", "/api/v1/labels", Map.of("name", label, "description", "d"), admin);
    // The PUT returns the updated label, and a later GET reads the same description back.
    assertEquals("e", call("PUT", "/api/v1/labels", Map.of("name", label, "description", "e"),
        admin).json().get("description").asText());
    assertEquals("e", call("GET", "/api/v1/labels/" + label, null, admin).json()
        .get("description").asText());
    call("POST", "/api/v1/labels/" + label + "/tag", Map.of("principal", ADMIN,
        "principalType", "USER"), admin);
    call("POST", "/api/v1/labels/" + label + "/tag", Map.of("principal", "public",
        "principalType", "ROLE"), admin);
    assertEquals(2, call("GET", "/api/v1/labels/" + label + "/principals", null, admin).json()
        .size());
    // The principal type is given in lower case here and the label is still found.
    assertTrue(call("GET", "/api/v1/labels?principalType=user&principal=" + ADMIN, null, admin)
        .body.contains(label));
    call("POST", "/api/v1/labels/" + label + "/untag", Map.of("principal", ADMIN,
        "principalType", "USER"), admin);
    // After untagging, only the ROLE tag is left, and filtering by type returns just that tag.
    assertEquals("[{\"principalType\":\"ROLE\",\"principal\":\"public\"}]",
        call("GET", "/api/v1/labels/" + label + "/principals?principalType=ROLE", null, admin).body);
    call("DELETE", "/api/v1/labels/" + label + "/principals?principalType=ROLE", null, admin);
    assertEquals("[]", call("GET", "/api/v1/labels/" + label + "/principals", null, admin).body);
    call("DELETE", "/api/v1/labels/" + label, null, admin);
    assertFalse(call("GET", "/api/v1/labels", null, admin).body.contains(label));

    // A principal type without a principal gives 400; tagging the deleted label gives 500 with its
    // own code.
    assertError(400, 70302, call("GET", "/api/v1/labels?principalType=USER", null, admin));
    assertError(400, 55006, call("POST", "/api/v1/labels", Map.of("description", "d"), admin));
    assertError(500, 70300, call("POST", "/api/v1/labels/" + label + "/tag",
        Map.of("principal", ADMIN, "principalType", "USER"), admin));
    assertError(403, 403, call("POST", "/api/v1/labels", Map.of("name", "x" + S), plainUser()));
  }

  @Test
  void quotasAreKeptAndInterpretedForTheServicesBehind() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String hdfs = "qh" + S;
    Map<String, Object> quota = Map.of("component", hdfs, "dataSource", List.of("/", "user", "q"),
        "properties", Map.of("spaceQuota", 1024));
    // A parent quota on /user/q and a child on /user/q/sub; the PUT then raises the parent's
    // spaceQuota from 1024 to 2048.
    call("POST", "/api/v1/quotas", quota, admin);
    call("POST", "/api/v1/quotas", Map.of("component", hdfs, "dataSource",
        List.of("/", "user", "q", "sub"), "properties", Map.of("spaceQuota", 512)), admin);
    call("PUT", "/api/v1/quotas", Map.of("component", hdfs, "dataSource", List.of("/", "user", "q"),
        "properties", Map.of("spaceQuota", 2048)), admin);
    assertEquals(2048, call("GET", "/api/v1/quotas/component/" + hdfs + "/dataSource/%2F/user/q",
        null, admin).json().get("properties").get("spaceQuota").asInt());
    assertEquals(2, call("GET", "/api/v1/quotas?component=" + hdfs, null, admin).json().size());
    // With subtree=false, the search under /user is expected to return only one of the two quotas.
    assertEquals(1, call("GET", "/api/v1/quotas/search?component=" + hdfs + "&dataSource=/"
        + "&dataSource=user&subtree=false", null, admin).json().size());

    // A DATABASE quota of the SQL engine also bounds its directory in the engine's HDFS service
    call("POST", "/api/v1/resources/register", Map.of("serviceType", "INCEPTOR", "serviceName",
        "qi" + S, "configs", Map.of("hdfs.service.id", hdfs, "hive.metastore.warehouse.dir",
            "hdfs://nn:8020/warehouse")), admin);
    call("POST", "/api/v1/quotas", Map.of("component", "qi" + S, "dataSource",
        List.of("DATABASE", "db"), "properties", Map.of("spaceQuota", 4096)), admin);
    assertEquals(4096, call("GET", "/api/v1/quotas/component/" + hdfs
        + "/dataSource/PATH/%2F/warehouse/db.db", null, admin).json().get("properties")
        .get("spaceQuota").asInt());
    call("DELETE", "/api/v1/quotas?component=qi" + S + "&dataSource=DATABASE&dataSource=db",
        null, admin);
    // registered again with other configs, the engine finds its pools (the property-less
    // containers too) and adds back only what is missing
    call("DELETE", "/api/v1/quotas?component=qi" + S + "&dataSource=FURION_SCHEDULER_PROPERTIES",
        null, admin);
    call("POST", "/api/v1/resources/register", Map.of("serviceType", "INCEPTOR", "serviceName",
        "qi" + S, "configs", Map.of("hdfs.service.id", hdfs)), admin);
    assertEquals(1000, call("GET", "/api/v1/quotas/component/qi" + S
        + "/dataSource/FURION_SCHEDULER_PROPERTIES", null, admin).json().get("properties")
        .get("is.quota.default.total").asInt());
    // Deleting the parent leaves the child quota, and a recursive delete from "/" removes
    // everything left under the component.
    call("DELETE", "/api/v1/quotas?component=" + hdfs + "&dataSource=/&dataSource=user"
        + "&dataSource=q", null, admin);
    assertEquals(1, call("GET", "/api/v1/quotas?component=" + hdfs, null, admin).json().size());
    call("DELETE", "/api/v1/quotas?component=" + hdfs + "&dataSource=/&recursive=true", null,
        admin);
    assertEquals("[]", call("GET", "/api/v1/quotas/search?component=" + hdfs + "&dataSource=/"
        + "&allowEmpty=true", null, admin).body);

    call("POST", "/api/v1/quotas", quota, admin);
    // Posting the same quota twice fails with 57000; an empty component on delete fails with
    // 57001.
    assertError(500, 57000, call("POST", "/api/v1/quotas", quota, admin));
    assertError(500, 57001, call("DELETE", "/api/v1/quotas?component=", null, admin));
    assertError(403, 403, call("POST", "/api/v1/quotas", quota, plainUser()));
  }

  @Test
  void policiesDecideChecks() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String service = "ps" + S;
    Map<String, Object> resource = Map.of("serviceType", "INCEPTOR", "serviceName", service,
        "dataSource", List.of(Map.of("type", "DATABASE", "value", "db")));
    Map<String, Object> statement = Map.of("effect", "Deny",
        "actions", List.of(Map.of("action", "SELECT")),
        "users", List.of(Map.of("name", "pu" + S)),
        "resources", List.of(Map.of("resourceVo", resource, "heritable", true)),
        "conditions", List.of(Map.of("conditionKey", "SourceIp", "qualifier", "Contain_Any_Value",
            "operator", "IpAddress", "values", List.of("10.0.0.0/8"))));
    JsonNode policy = call("POST", "/api/v1/abac/policy", Map.of("serviceName", service,
        "statements", List.of(statement)), admin).json();
    long id = policy.get("id").asLong();
    assertEquals(id, call("GET", "/api/v1/abac/policy?serviceId=" + service, null, admin).json()
        .get(0).get("id").asLong());
    assertEquals("Deny", call("GET", "/api/v1/abac/statement?serviceId=" + service, null, admin)
        .json().get(0).get("effect").asText());
    Map<String, Object> check = Map.of("username", "pu" + S, "resourceVo", resource,
        "action", "SELECT", "contextVo", Map.of("SourceIp", "10.1.2.3"));
    assertEquals("\"DENY\"", call("POST", "/api/v1/abac/checkPolicy", check, admin).body);
    assertEquals("\"NOT_APPLY\"", call("POST", "/api/v1/abac/checkPolicy", Map.of("username",
        "pu" + S, "resourceVo", resource, "action", "SELECT", "contextVo",
        Map.of("SourceIp", "192.168.1.1")), admin).body);
    String before = call("GET", "/api/v1/abac/policyUpdateTime/" + service, null, admin).body;
    Map<String, Object> allow = Map.of("effect", "Allow", "actions", statement.get("actions"),
        "users", statement.get("users"), "resources", statement.get("resources"));
    call("PUT", "/api/v1/abac/policy/" + id, Map.of("id", id, "serviceName", service,
        "statements", List.of(allow)), admin);
    assertEquals("\"ALLOW\"", call("POST", "/api/v1/abac/checkPolicy", check, admin).body);
    // The PUT is expected to return a newer update time, which is compared with the earlier one as
    // text.
    assertTrue(call("PUT", "/api/v1/abac/policyUpdateTime/" + service, null, admin).body
        .compareTo(before) > 0);
    assertTrue(call("GET", "/api/v1/abac/conditionKeyOps", null, admin).body.contains("IpAddress"));
    assertTrue(call("GET", "/api/v1/abac/conditionQualifiers", null, admin).body
        .contains("Contain_Any_Value"));
    call("DELETE", "/api/v1/abac/policy/" + id, null, admin);
    // A deleted policy is read back as the JSON literal null instead of an error status.
    assertEquals("null", call("GET", "/api/v1/abac/policy/" + id, null, admin).body);

    // Updating the deleted policy gives 70102, and an unknown service gives 56001 on the
    // update-time request.
    assertError(500, 70102, call("PUT", "/api/v1/abac/policy/" + id, Map.of("id", id,
        "serviceName", service), admin));
    assertError(400, 55006, call("POST", "/api/v1/abac/policy", Map.of(), admin));
    assertError(500, 56001, call("PUT", "/api/v1/abac/policyUpdateTime/none" + S, null, admin));
    assertError(403, 403, call("GET", "/api/v1/abac/policy", null, plainUser()));
  }
}
