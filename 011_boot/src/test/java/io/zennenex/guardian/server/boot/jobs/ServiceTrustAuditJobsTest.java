/*
 * Drives the server's service registry, client change feed, trust relations, security-context
 * subjects, audit log and health endpoint over HTTP, using the base class's call, login and
 * assertError helpers. Each test works with objects named by a per-class random suffix and removes
 * what it registered or created, on success at least. Some effects show up only after a delay:
 * heartbeat timestamps and audit records are read through await, which polls a condition for up to
 * about five seconds. Subjects come back as Base64 of a serialized WrapperSubject, which is turned
 * into a JAAS Subject to read its Kerberos principal and ticket. Health is checked both over HTTP
 * and through MBeans in the test's own JVM.
 */
package io.zennenex.guardian.server.boot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.zennenex.guardian.common.model.internal.WrapperSubject;
import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.jupiter.api.Test;

/**
 * Jobs over HTTP: resource services and heartbeats, client cache sync, Kerberos trust
 * relations and domains, the security-context subject, audit and health, with the errors their
 * code raises. Hosts that registered services would name (YARN, remote servers) don't exist: those
 * calls go as far as the missing host.
 */
class ServiceTrustAuditJobsTest extends GuardianServerTestBase {
  /**
   * Eight hex characters from a random UUID. It keeps service, user and realm names apart between
   * runs, and is upper-cased inside realm names.
   */
  private static final String S = UUID.randomUUID().toString().substring(0, 8);
  /**
   * Realm of the directory's KDC. Principals and ticket servers in the assertions are built from
   * it.
   */
  private static final String REALM = "EXAMPLE.COM";

  /** A user without administrative rights, created once per run; returns its session cookie. */
  private static String plainUser() throws Exception {
    call("POST", "/api/v1/users", Map.of("userName", "st" + S, "userPassword", "Plain-Pw-2024"),
        login(ADMIN, ADMIN_PASSWORD));
    return login("st" + S, "Plain-Pw-2024");
  }

  /**
   * Tries the condition up to 50 times, 100 ms apart, then asserts one final evaluation. If the
   * condition holds on the third try, there are two sleeps and then a fourth call for the
   * assertion. The condition must therefore be safe to evaluate repeatedly.
   */
  private static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 50 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  /**
   * Scans the detailed listing by exact service name. Returns null when none matches, which the
   * tests use to confirm a removal.
   */
  private static JsonNode service(String name, String cookie) throws Exception {
    for (JsonNode service : call("GET", "/api/v1/resources/services?detail=true&revision=1", null,
        cookie).json()) {
      if (service.get("serviceName").asText().equals(name)) {
        return service;
      }
    }
    return null;
  }

  private static Reply register(String type, String name, Map<String, String> configs,
                                String cookie) throws Exception {
    return call("POST", "/api/v1/resources/register", Map.of("serviceType", type,
        "serviceName", name, "description", "d", "configs", configs), cookie);
  }

  @Test
  void servicesRegisterBeatAreLookedUpAndRemoved() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String pilot = "pil" + S;
    String inceptor = "inc" + S;
    // The register reply is the raw text true, not a JSON object.
    assertEquals("true", register("PILOT", pilot, Map.of("pilot.service.id", pilot), admin).body);
    assertEquals("true", register("INCEPTOR", inceptor,
        Map.of("hive.metastore.service.id", "hms" + S), admin).body);
    JsonNode registered = service(pilot, admin);
    assertEquals("ONLINE", registered.get("serviceStatus").asText());
    // The server records who registered the service in the configs under service.registrant.
    assertEquals("admin", registered.get("configs").get("service.registrant").asText());
    // Without detail the listing shows configs as null. The match depends on the fields coming out
    // in this order.
    assertTrue(call("GET", "/api/v1/resources/services", null, admin).body
        .contains("\"serviceName\":\"" + pilot + "\",\"serviceType\":\"PILOT\",\"description\":"
            + "\"d\",\"configs\":null"));

    // Polls, because the new heartbeat timestamp is checked only through repeated reads until it
    // is larger than before.
    long before = registered.get("lastHeartbeatTimestamp").asLong();
    assertEquals(200, call("PUT", "/api/v1/heartbeat/" + pilot, null, admin).status);
    await(() -> service(pilot, admin).get("lastHeartbeatTimestamp").asLong() > before);

    call("POST", "/api/v1/perms", Map.of("component", pilot,
        "dataSource", List.of("DASHBOARD", "sales" + S), "action", "READ"), admin);
    // The permission's data source is DASHBOARD plus sales+S. Lookup with lower-case resourceName
    // dashboard and the prefix sal is expected to return exactly that one entry.
    JsonNode found = call("POST", "/api/v1/resources/lookup", Map.of("serviceType", "PILOT",
        "serviceName", pilot, "resourceName", "dashboard", "userInput", "sal"), admin).json();
    assertEquals(1, found.size(), found.toString());
    assertEquals("sales" + S, found.get(0).get("fullName").asText());
    assertEquals("DASHBOARD", found.get(0).get("type").asText());

    JsonNode effective = call("GET", "/api/v1/resources/effectiveServiceName?serviceName="
        + inceptor, null, admin).json();
    // The INCEPTOR service resolves to the value of its hive.metastore.service.id config.
    assertEquals("hms" + S, effective.get("serviceName").asText());
    assertEquals("INCEPTOR", effective.get("serviceType").asText());
    JsonNode mapping = call("GET", "/api/v1/resources/serviceMapping", null, admin).json();
    assertEquals("hms" + S, mapping.get(inceptor).asText());
    // The pilot service maps to its own name, which here is also the value of its pilot.service.id
    // config.
    assertEquals(pilot, mapping.get(pilot).asText());

    // Removal by type and name in the path. Removal by the serviceName query parameter follows.
    assertEquals(200, call("DELETE", "/api/v1/resources/services/PILOT/" + pilot, null, admin)
        .status);
    assertEquals(200, call("DELETE", "/api/v1/resources/services?serviceName=" + inceptor, null,
        admin).status);
    assertNull(service(pilot, admin));
    assertNull(service(inceptor, admin));
    // Once the services are removed, a heartbeat fails with 80000 and a lookup with 56001.
    assertError(500, 80000, call("PUT", "/api/v1/heartbeat/" + pilot, null, admin));
    assertError(500, 56001, call("POST", "/api/v1/resources/lookup",
        Map.of("serviceType", "PILOT", "serviceName", pilot), admin));
  }

  /** Without a YARN host the calls stop where the resource manager would answer. */
  @Test
  void yarnCallsGoAsFarAsTheMissingResourceManager() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String yarn = "yarn" + S;
    // Port 1 on loopback with a short wait and no retries, so the resource-manager connection
    // fails quickly.
    register("YARN", yarn, Map.of("yarn.resourcemanager.webapp.address", "127.0.0.1:1",
        "yarn.resourcemanager.admin.address", "127.0.0.1:1",
        "yarn.resourcemanager.connect.max-wait.ms", "500",
        "yarn.resourcemanager.connect.retry-interval.ms", "100",
        "ipc.client.connect.max.retries", "0"), admin);
    // Refreshing the queues needs the resource manager, so it fails with 56021.
    assertError(500, 56021, call("POST", "/api/v1/resources/refreshYarnQueue/" + yarn, null,
        admin));
    // This call answers without reaching the resource manager; the type field comes back as
    // SCHEDULER_TYPE.
    assertEquals("SCHEDULER_TYPE", call("GET", "/api/v1/resources/schedulerType/YARN/" + yarn,
        null, admin).json().get("type").asText());
    // The fair-scheduler file comes from the service's quotas, kept by Guardian itself.
    assertTrue(call("GET", "/api/v1/resources/genYarnSchedulerXmlConf/" + yarn
        + "/fair-scheduler.xml", null, admin).body.contains("<queue name=\"default\">"));
    assertEquals("[]", call("GET", "/api/v1/resources/inactiveSchedulerNodes/YARN/" + yarn, null,
        admin).body);
    // The clean-up reply is not checked.
    call("DELETE", "/api/v1/resources/services/YARN/" + yarn, null, admin);
  }

  @Test
  void serviceCallsNeedRightsAndKnownServices() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String plain = plainUser();
    String name = "own" + S;
    register("OTHER", name, Map.of(), admin);
    // Users see the services whose GLOBAL ACCESS or ADMIN they hold (ACCESS through role public).
    assertTrue(call("GET", "/api/v1/resources/services", null, plain).body.contains(name));
    // Revokes the public role's GLOBAL ACCESS on this one service. The plain user then stops
    // seeing it.
    call("PUT", "/api/v1/perms/revoke", Map.of("name", "public", "principalType", "ROLE",
        "permissionVo", Map.of("component", name, "dataSource", List.of("GLOBAL"),
            "action", "ACCESS")), admin);
    assertFalse(call("GET", "/api/v1/resources/services", null, plain).body.contains(name));
    // Registering an existing name as the plain user fails with 56026. A new name is refused with
    // 403 instead.
    assertError(500, 56026, register("OTHER", name, Map.of(), plain));
    assertError(403, 403, register("OTHER", "new" + S, Map.of(), plain));
    assertError(403, 403, call("DELETE", "/api/v1/resources/services/OTHER/" + name, null, plain));
    assertError(403, 403, call("GET", "/api/v1/resources/effectiveServiceName?serviceName="
        + name, null, plain));
    // Naming the service with the wrong type, HDFS for an OTHER service, gives 56001.
    assertError(500, 56001, call("GET", "/api/v1/resources/effectiveServiceName?serviceType=HDFS"
        + "&serviceName=" + name, null, admin));
    assertError(500, 56023, call("GET", "/api/v1/resources/schedulerType/OTHER/" + name, null,
        admin));
    // A heartbeat with no session cookie is refused with 401.
    assertError(401, 401, call("PUT", "/api/v1/heartbeat/" + name, null, null));
    call("DELETE", "/api/v1/resources/services/OTHER/" + name, null, admin);
  }

  @Test
  void clientCachesFollowChangesAndInvalidations() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String component = "cc" + S;
    String changes = "/api/v1/changes?component=" + component;
    // A first poll with startTime and reqVersion both 0 returns the server's start time and
    // version, with permChanges null.
    JsonNode first = call("GET", changes + "&startTime=0&reqVersion=0", null, admin).json();
    long start = call("GET", "/api/v1/changes/startTime", null, admin).json().asLong();
    assertEquals(start, first.get("startTime").asLong());
    assertTrue(first.get("permChanges").isNull());

    String user = "cu" + S;
    call("POST", "/api/v1/users", Map.of("userName", user, "userPassword", "Plain-Pw-2024"), admin);
    Map<String, Object> perm = Map.of("component", component, "dataSource", List.of("GLOBAL"),
        "action", "ACCESS");
    call("POST", "/api/v1/perms", perm, admin);
    call("PUT", "/api/v1/perms/grant", Map.of("name", user, "principalType", "USER",
        "permissionVo", perm), admin);
    call("POST", "/api/v1/quotas", Map.of("component", component, "dataSource", List.of("q"),
        "properties", Map.of("size", 1)), admin);
    // Passing the start time and the version from the previous poll asks for what changed since.
    // The version must grow, and the reply carries the grant to the user and the new quota.
    JsonNode granted = call("GET", changes + "&startTime=" + start + "&reqVersion="
        + first.get("version").asLong(), null, admin).json();
    assertTrue(granted.get("version").asLong() > first.get("version").asLong());
    assertEquals(user, granted.get("permChanges").get(0).get("users").get(0).asText(),
        granted.toString());
    assertEquals("q", granted.get("quotaChanges").get(0).get("dataSource").get(0).asText(),
        granted.toString());

    assertEquals(200, call("POST", "/api/v1/changes/invalidate/" + component, null, admin).status);
    // After invalidation, the next poll reports the permission change as INVALID and still one
    // quota change.
    JsonNode invalidated = call("GET", changes + "&startTime=" + start + "&reqVersion="
        + granted.get("version").asLong(), null, admin).json();
    assertEquals("INVALID", invalidated.get("permChanges").get(0).get("status").asText());
    assertEquals(1, invalidated.get("quotaChanges").size());
    // An empty component with startTime 1 gives version -1.
    assertEquals(-1, call("GET", "/api/v1/changes?component=&startTime=1&reqVersion=0", null,
        admin).json().get("version").asLong());

    String plain = plainUser();
    assertError(403, 403, call("POST", "/api/v1/changes/invalidate", null, plain));
    assertError(403, 403, call("POST", "/api/v1/changes/invalidate/" + component, null, plain));
  }

  @Test
  void trustRelationsAndDomainsLiveInTheKdcAndDatabase() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    // The local domain is the directory's realm, and its first server is on port 8380.
    JsonNode local = call("GET", "/api/v1/trustRelations/localDomain", null, admin).json();
    assertEquals(REALM, local.get("realm").asText());
    assertEquals(8380, local.get("servers").get(0).get("serverPort").asInt());

    // For example, suffix 3f2a9c1e gives the realm R3F2A9C1E.COM.
    String remote = "R" + S.toUpperCase() + ".COM";
    Map<String, Object> domain = Map.of("realm", remote, "servers", List.of(Map.of(
        "serverAddr", "127.0.0.1", "serverPort", 1, "user", "u", "password", "p")));
    assertEquals(200, call("POST", "/api/v1/trustRelations/domains", domain, admin).status);
    // The update replaces the server list with one entry that has no user or password.
    assertEquals(200, call("PUT", "/api/v1/trustRelations/domains", Map.of("realm", remote,
        "servers", List.of(Map.of("serverAddr", "127.0.0.2", "serverPort", 2))), admin).status);
    // krbtgt/LOCAL@REMOTE is the outgoing direction and krbtgt/REMOTE@LOCAL the incoming one. With
    // both made, the relation reads TWO_WAY.
    String outgoing = "krbtgt/" + REALM + "@" + remote;
    String incoming = "krbtgt/" + remote + "@" + REALM;
    assertEquals(200, call("POST", "/api/v1/trustRelations/krbtgtPrincipals", Map.of(
        "principal", outgoing, "password", "Trust-Pw-2024", "realm", remote), admin).status);
    assertEquals(200, call("POST", "/api/v1/trustRelations/krbtgtPrincipals", Map.of(
        "principal", incoming, "password", "Trust-Pw-2024", "realm", REALM), admin).status);
    JsonNode relation = relation(remote, admin);
    assertEquals("TWO_WAY", relation.get("type").asText());
    assertEquals("127.0.0.2", relation.get("targetDomain").get("servers").get(0)
        .get("serverAddr").asText());
    // The server password is not returned.
    assertTrue(relation.get("targetDomain").get("servers").get(0).get("password").isNull());

    // Removing the outgoing principal leaves the relation INCOMING.
    call("DELETE", "/api/v1/trustRelations/krbtgtPrincipals/" + outgoing, null, admin);
    assertEquals("INCOMING", relation(remote, admin).get("type").asText());
    call("DELETE", "/api/v1/trustRelations/krbtgtPrincipals/" + incoming, null, admin);
    assertEquals(200, call("DELETE", "/api/v1/trustRelations/domains/" + remote, null, admin)
        .status);
    assertNull(relation(remote, admin));

    // The local principal is made, then the remote server (none there) refuses the rest.
    String target = "T" + S.toUpperCase() + ".COM";
    // The server entry carries an accessToken and points at an unused loopback port.
    Map<String, Object> trust = Map.of("type", "OUTGOING", "targetDomain", Map.of("realm", target,
        "servers", List.of(Map.of("serverAddr", "127.0.0.1", "serverPort", 1, "accessToken", "t"))));
    // The call fails with 62002, yet the relation is then listed as OUTGOING.
    assertError(500, 62002, call("POST", "/api/v1/trustRelations", trust, admin));
    assertEquals("OUTGOING", relation(target, admin).get("type").asText());
    // Removal fails with 62003 on the remote side, yet the relation no longer appears in the
    // listing.
    assertError(500, 62003, call("DELETE", "/api/v1/trustRelations", trust, admin));
    assertNull(relation(target, admin));
  }

  /**
   * Matches on the realm of the relation's targetDomain and returns null when none matches.
   */
  private static JsonNode relation(String realm, String cookie) throws Exception {
    for (JsonNode relation : call("GET", "/api/v1/trustRelations", null, cookie).json()) {
      if (relation.get("targetDomain").get("realm").asText().equals(realm)) {
        return relation;
      }
    }
    return null;
  }

  @Test
  void trustCallsNeedRightsAndWellFormedInput() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String plain = plainUser();
    assertError(403, 403, call("GET", "/api/v1/trustRelations", null, plain));
    assertError(403, 403, call("POST", "/api/v1/trustRelations/domains",
        Map.of("realm", "X.COM"), plain));
    // A krbtgt principal without a password gives 400 with 55006.
    assertError(400, 55006, call("POST", "/api/v1/trustRelations/krbtgtPrincipals",
        Map.of("principal", "krbtgt/A.COM@" + REALM), admin));
    // A principal between two realms, neither of which is the local one, is refused with 62002.
    assertError(500, 62002, call("POST", "/api/v1/trustRelations/krbtgtPrincipals", Map.of(
        "principal", "krbtgt/A.COM@B.COM", "password", "p", "realm", "B.COM"), admin));
    Map<String, Object> server = Map.of("serverAddr", "127.0.0.1", "serverPort", 1,
        "accessToken", "t");
    // A two-way trust with the local realm itself gives 62000. A target domain with no servers
    // gives 55008.
    assertError(500, 62000, call("POST", "/api/v1/trustRelations", Map.of("type", "TWO_WAY",
        "targetDomain", Map.of("realm", REALM, "servers", List.of(server))), admin));
    assertError(500, 55008, call("POST", "/api/v1/trustRelations", Map.of("type", "TWO_WAY",
        "targetDomain", Map.of("realm", "X.COM")), admin));
  }

  @Test
  void securityContextSubjectsCarryKerberosTickets() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    // The caller's own subject is not a proxy. It holds admin@REALM and a ticket for
    // krbtgt/REALM@REALM.
    JsonNode own = call("GET", "/api/v1/securityContext/subject", null, admin).json();
    assertFalse(own.get("proxy").asBoolean());
    Subject subject = subject(own);
    assertEquals("admin@" + REALM, subject.getPrincipals(KerberosPrincipal.class).iterator()
        .next().getName());
    assertEquals("krbtgt/" + REALM + "@" + REALM, subject.getPrivateCredentials(
        KerberosTicket.class).iterator().next().getServer().getName());

    // With user=, the reply names the requested user as proxyUser, while the subject's principal
    // is guardian/guardian in the realm. The user named doesn't exist.
    JsonNode proxied = call("GET", "/api/v1/securityContext/subject?user=nobody" + S, null, admin)
        .json();
    assertEquals("nobody" + S, proxied.get("proxyUser").asText());
    assertEquals("guardian/guardian@" + REALM, subject(proxied)
        .getPrincipals(KerberosPrincipal.class).iterator().next().getName());
    assertError(403, 403, call("GET", "/api/v1/securityContext/subject?user=admin", null,
        plainUser()));
  }

  /**
   * tgt is Base64 of a Java-serialized WrapperSubject. It is read with the test classpath's
   * classes and converted into a JAAS Subject.
   */
  private static Subject subject(JsonNode subjectVo) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
        Base64.getDecoder().decode(subjectVo.get("tgt").asText())))) {
      return ((WrapperSubject) in.readObject()).toSubject();
    }
  }

  @Test
  void auditRecordsAreWrittenAtTheActiveLevelsAndSearched() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    assertTrue(call("GET", "/api/v1/audit/auditSearchFilter/auditField", null, admin).body
        .contains("TRUST_RELATION"));
    assertEquals(8, call("GET", "/api/v1/audit/auditSearchFilter/auditLevel", null, admin).json()
        .size());
    // The current levels are saved so that the finally block can put them back even when an
    // assertion fails.
    JsonNode levels = call("GET", "/api/v1/audit/auditLevel", null, admin).json();
    try {
      call("PUT", "/api/v1/audit/auditLevel", Map.of("auditLevels",
          List.of("READ", "UPDATE", "CHECK")), admin);
      // Compared as sets, because only membership is checked, not the order the server returns.
      assertEquals(Set.of("READ", "UPDATE", "CHECK"), Set.of(JSON.treeToValue(
          call("GET", "/api/v1/audit/auditLevel", null, admin).json(), String[].class)));
      String plain = plainUser();
      // Timestamp from the test JVM's clock, used as the from filter of the audit search below.
      long since = System.currentTimeMillis();
      call("GET", "/api/v1/securityContext/subject?user=q" + S, null, plain);
      assertError(403, 403, call("PUT", "/api/v1/audit/auditLevel",
          Map.of("auditLevels", List.of("NONE")), plain));
      assertError(403, 403, call("GET", "/api/v1/audit/auditRecord", null, plain));
      call("PUT", "/api/v1/perms/check", Map.of("username", "st" + S, "permissions", List.of(
          Map.of("component", "a" + S, "dataSource", List.of("GLOBAL"), "action", "ADMIN"))), plain);

      String search = "/api/v1/audit/auditRecord?pageSize=5&pageNumber=1&user=st" + S + "&from="
          + since + "&field=";
      // Two AUDIT records are expected. Index 0 is the audit read at 598 and index 1 the level
      // change at 596, so the newer record comes first.
      await(() -> call("GET", search + "AUDIT", null, admin).json().get("body").size() == 2);
      JsonNode records = call("GET", search + "AUDIT", null, admin).json().get("body");
      assertEquals("GetAuditRecordRequest", records.get(0).get("requestClass").asText());
      JsonNode denied = records.get(1);
      assertEquals("ChangeAuditLevelRequest", denied.get("requestClass").asText());
      assertEquals(403, denied.get("errorCode").asInt());
      assertEquals(403, denied.get("statusCode").asInt());
      // A check's result code is its record's error code; LOGIN is not audited now.
      await(() -> call("GET", search + "PERMISSION", null, admin).json().get("body").size() == 1);
      // The single PERMISSION record is the check made at 599 by the plain user.
      assertEquals(1, call("GET", search + "PERMISSION", null, admin).json().get("body").get(0)
          .get("errorCode").asInt());
      // The plain user's subject request at 595 is expected to leave no SECURITY_CONTEXT record.
      assertEquals(0, call("GET", search + "SECURITY_CONTEXT", null, admin).json().get("body")
          .size());
    } finally {
      // The saved JsonNode array is sent back unchanged as auditLevels.
      call("PUT", "/api/v1/audit/auditLevel", Map.of("auditLevels", levels), admin);
    }
  }

  @Test
  void healthReportsDirectoryAndDatabaseWithoutLogin() throws Exception {
    // No cookie is sent; health is read without logging in.
    JsonNode health = call("GET", "/api/v1/health", null, null).json();
    assertEquals("UP", health.get("status").asText());
    assertEquals("UP", health.get("details").get("ApacheDs").asText());
    assertEquals("UP", health.get("details").get("Database").asText());
    for (String name : List.of("ApacheDsConnectionStatus", "DatabaseConnectionStatus")) {
      // The platform MBean server is the one in this JVM. These beans are found only because the
      // server runs inside the test's JVM.
      assertEquals(true, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(
          "io.zennenex.guardian:type=ConnectionStatus,name=" + name), "Connected"));
    }
  }
}
