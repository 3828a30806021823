package io.zennenex.guardian.server.boot.jobs;

import io.zennenex.guardian.server.boot.GuardianServerTestBase;
import org.junit.jupiter.api.Test;
import java.util.Map;
import java.util.List;

class ZzExploreCTest extends GuardianServerTestBase {
  static void p(String what, Reply r) {
    System.out.println("EXPLORE " + what + " -> " + r.status + " " + (r.body.length() > 600 ? r.body.substring(0, 600) : r.body));
  }

  @Test
  void explore() throws Exception {
    String c = login(ADMIN, ADMIN_PASSWORD);
    String s = "x" + System.nanoTime() % 100000;
    p("register", call("POST", "/api/v1/resources/register", Map.of("serviceType", "HDFS", "serviceName", "hdfs-" + s, "description", "d", "configs", Map.of("fs.defaultFS", "hdfs://127.0.0.1:1")), c));
    p("registerDummy", call("POST", "/api/v1/resources/register", Map.of("serviceType", "OTHER", "serviceName", "oth-" + s, "configs", Map.of("a", "b")), c));
    p("registerYarn", call("POST", "/api/v1/resources/register", Map.of("serviceType", "YARN", "serviceName", "yarn-" + s, "configs", Map.of("yarn.resourcemanager.webapp.address", "127.0.0.1:1", "yarn.resourcemanager.admin.address", "127.0.0.1:1", "yarn.resourcemanager.connect.max-wait.ms", "500", "yarn.resourcemanager.connect.retry-interval.ms", "100", "ipc.client.connect.max.retries", "0")), c));
    call("POST", "/api/v1/users", Map.of("userName", "tdt", "userPassword", "Tdt-Pw-2024"), c);
    p("registerInc", call("POST", "/api/v1/resources/register", Map.of("serviceType", "INCEPTOR", "serviceName", "inc-" + s, "configs", Map.of("hive.metastore.service.id", "hms-" + s)), c));
    p("list", call("GET", "/api/v1/resources/services", null, c));
    p("list detail", call("GET", "/api/v1/resources/services?detail=true&revision=1", null, c));
    p("lookup", call("POST", "/api/v1/resources/lookup", Map.of("serviceType", "HDFS", "serviceName", "hdfs-" + s, "userInput", "/"), c));
    p("lookupDummy", call("POST", "/api/v1/resources/lookup", Map.of("serviceType", "OTHER", "serviceName", "oth-" + s, "userInput", "/"), c));
    p("lookupNone", call("POST", "/api/v1/resources/lookup", Map.of("serviceType", "HDFS", "serviceName", "none-" + s), c));
    p("refreshYarn", call("POST", "/api/v1/resources/refreshYarnQueue/yarn-" + s, null, c));
    p("genXml", call("GET", "/api/v1/resources/genYarnSchedulerXmlConf/yarn-" + s + "/fair-scheduler.xml", null, c));
    p("schedType", call("GET", "/api/v1/resources/schedulerType/YARN/yarn-" + s, null, c));
    p("inactive", call("GET", "/api/v1/resources/inactiveSchedulerNodes/YARN/yarn-" + s, null, c));
    p("effective", call("GET", "/api/v1/resources/effectiveServiceName?serviceName=inc-" + s, null, c));
    p("mapping", call("GET", "/api/v1/resources/serviceMapping", null, c));
    p("heartbeat", call("PUT", "/api/v1/heartbeat/hdfs-" + s, null, c));
    p("heartbeatNone", call("PUT", "/api/v1/heartbeat/none-" + s, null, c));
    p("heartbeatNoLogin", call("PUT", "/api/v1/heartbeat/hdfs-" + s, null, null));
    Thread.sleep(500);
    p("list detail2", call("GET", "/api/v1/resources/services?detail=true&revision=1", null, c));
    p("delete", call("DELETE", "/api/v1/resources/services/HDFS/hdfs-" + s, null, c));
    p("deleteMany", call("DELETE", "/api/v1/resources/services?serviceName=oth-" + s + "&serviceName=yarn-" + s, null, c));
    p("changes", call("GET", "/api/v1/changes?component=hdfs&startTime=1&reqVersion=0", null, c));
    p("changesStart", call("GET", "/api/v1/changes/startTime", null, c));
    p("invalidate", call("POST", "/api/v1/changes/invalidate", null, c));
    p("invalidateC", call("POST", "/api/v1/changes/invalidate/hdfs", null, c));
    p("trust list", call("GET", "/api/v1/trustRelations", null, c));
    p("localDomain", call("GET", "/api/v1/trustRelations/localDomain", null, c));
    p("addDomain", call("POST", "/api/v1/trustRelations/domains", Map.of("realm", "R" + s + ".COM", "servers", List.of(Map.of("serverAddr", "127.0.0.1", "serverPort", 1, "user", "u", "password", "p"))), c));
    p("updDomain", call("PUT", "/api/v1/trustRelations/domains", Map.of("realm", "R" + s + ".COM", "servers", List.of(Map.of("serverAddr", "127.0.0.2", "serverPort", 1))), c));
    p("addKrbtgt", call("POST", "/api/v1/trustRelations/krbtgtPrincipals", Map.of("principal", "krbtgt/EXAMPLE.COM@R" + s + ".COM", "password", "Pw-123456789", "realm", "R" + s + ".COM"), c));
    p("addKrbtgt2", call("POST", "/api/v1/trustRelations/krbtgtPrincipals", Map.of("principal", "krbtgt/R" + s + ".COM@EXAMPLE.COM", "password", "Pw-123456789", "realm", "EXAMPLE.COM"), c));
    p("trust list2", call("GET", "/api/v1/trustRelations", null, c));
    p("delKrbtgt", call("DELETE", "/api/v1/trustRelations/krbtgtPrincipals/krbtgt/EXAMPLE.COM@R" + s + ".COM", null, c));
    p("trust list3", call("GET", "/api/v1/trustRelations", null, c));
    p("addTrust", call("POST", "/api/v1/trustRelations", Map.of("type", "TWO_WAY", "targetDomain", Map.of("realm", "T" + s + ".COM", "servers", List.of(Map.of("serverAddr", "127.0.0.1", "serverPort", 1, "user", "u", "password", "p")))), c));
    p("trust list4", call("GET", "/api/v1/trustRelations", null, c));
    p("delTrust", call("DELETE", "/api/v1/trustRelations", Map.of("type", "TWO_WAY", "targetDomain", Map.of("realm", "T" + s + ".COM", "servers", List.of(Map.of("serverAddr", "127.0.0.1", "serverPort", 1, "user", "u", "password", "p")))), c));
    p("delDomain", call("DELETE", "/api/v1/trustRelations/domains/R" + s + ".COM", null, c));
    p("subject", call("GET", "/api/v1/securityContext/subject", null, c));
    p("subjectOther", call("GET", "/api/v1/securityContext/subject?user=nobody" + s, null, c));
    p("auditLevel", call("GET", "/api/v1/audit/auditLevel", null, c));
    p("auditFields", call("GET", "/api/v1/audit/auditSearchFilter/auditField", null, c));
    p("auditLevels", call("GET", "/api/v1/audit/auditSearchFilter/auditLevel", null, c));
    p("setLevel", call("PUT", "/api/v1/audit/auditLevel", Map.of("auditLevels", List.of("ADD", "UPDATE", "DELETE", "LOGIN", "READ")), c));
    p("auditLevel2", call("GET", "/api/v1/audit/auditLevel", null, c));
    Thread.sleep(500);
    p("records", call("GET", "/api/v1/audit/auditRecord?pageSize=5&pageNumber=1", null, c));
    p("recordsF", call("GET", "/api/v1/audit/auditRecord?pageSize=5&pageNumber=1&field=SERVICE&user=admin", null, c));
    p("health", call("GET", "/api/v1/health", null, null));
  }
}
