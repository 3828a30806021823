/*
 * Drives the account endpoints of a running server over HTTP through the base class's call and
 * login helpers, checking statuses, bodies and the error code of each rejected request. Each test
 * first logs in as the administrator to get a cookie. It then takes one object through its life:
 * create, change, read back and remove, followed by the requests that must fail. Names carry a
 * per-class random suffix so they don't clash with objects left by earlier runs. Keytab checks
 * leave the JVM: download writes the raw bytes to a temporary file, and kinit runs the system
 * kinit on that file with the directory's Kerberos config.
 */
package io.zennenex.guardian.server.boot.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.zennenex.guardian.server.boot.GuardianServerTestBase;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Jobs over HTTP: log in/out and session info, access tokens, users (with keytabs that kinit
 * accepts at the directory's KDC), groups and roles, with the errors their code raises.
 */
class AccountJobsTest extends GuardianServerTestBase {
  /**
   * First eight characters of a random UUID, which are hex digits; for example "3f2a9c1e-..."
   * gives "3f2a9c1e". Every name the tests create ends with it, so one class run gets its own
   * users, groups, roles and tokens.
   */
  private static final String S = UUID.randomUUID().toString().substring(0, 8);

  /** A user without administrative rights, created once per run; returns its session cookie. */
  private static String plainUser() throws Exception {
    // The reply to the creation is not checked. A second call in the same run hits the existing
    // name and fails quietly, then still goes on to log in with the same password, so callers can
    // use this as "get a plain cookie".
    call("POST", "/api/v1/users", Map.of("userName", "plain" + S, "userPassword", "Plain-Pw-2024"),
        login(ADMIN, ADMIN_PASSWORD));
    return login("plain" + S, "Plain-Pw-2024");
  }

  @Test
  void logInSessionInfoAndLogOut() throws Exception {
    String cookie = login(ADMIN, ADMIN_PASSWORD);
    JsonNode session = call("GET", "/api/v1/sessions/current", null, cookie).json();
    assertEquals(ADMIN, session.get("user").asText());
    // CAS is off, so a ticket parameter is only a parameter
    assertEquals(200, call("GET", "/api/v1/sessions/current?ticket=ST-1", null, cookie).status);
    // The roles are matched as raw JSON text, so the check passes however the server shapes
    // adminRoles, as long as "super-admin" appears in it.
    assertTrue(session.get("adminRoles").toString().contains("super-admin"), session.toString());
    Reply authenticated = call("POST", "/api/v1/authenticate",
        Map.of("username", ADMIN, "password", ADMIN_PASSWORD), null);
    assertTrue(authenticated.json().get("authenticated").asBoolean(), authenticated.body);
    // This endpoint only checks credentials: the reply has no Set-Cookie, unlike login.
    assertNull(authenticated.cookie);
    assertTrue(call("GET", "/api/v1/auth-info", null, null).body.contains("FORM-BASED"));

    // Logout answers with an empty session cookie value. The next line shows the old cookie no
    // longer opens a session.
    assertEquals("GUARDIAN_SESSIONID=", call("POST", "/api/v1/logout", null, cookie).cookie);
    assertError(401, 401, call("GET", "/api/v1/sessions/current", null, cookie));
    plainUser();
    // The user exists, so a bad password is reported with code 1013 and a message naming the user.
    // An unknown user gets a different code, 54012, further down.
    Reply wrong = call("POST", "/api/v1/login",
        Map.of("username", "plain" + S, "password", "wrong"), null);
    assertError(401, 1013, wrong);
    assertEquals("Wrong password for user plain" + S,
        wrong.json().get("errorMessage").asText(), wrong.body);
    assertError(401, 54012, call("POST", "/api/v1/login",
        Map.of("username", "nobody" + S, "password", "x"), null));
  }

  @Test
  void accessTokensAreKeptAndVerified() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    JsonNode token = call("POST", "/api/v1/accessToken", Map.of("name", "t" + S), admin).json();
    long id = token.get("id").asLong();
    JsonNode verified = call("POST", "/api/v1/verifyAccessToken",
        Map.of("content", token.get("content").asText()), null).json();
    assertEquals(ADMIN, verified.get("owner").asText());
    // A plain substring match on the listing's JSON, for example "\"id\":42" when the token id is
    // 42.
    assertTrue(call("GET", "/api/v1/accessToken", null, admin).body.contains("\"id\":" + id));
    assertEquals("t" + S, call("GET", "/api/v1/accessToken/" + id, null, admin).json()
        .get("name").asText());
    // Status changes in both directions. The second PUT leaves id out of the body, so the id in
    // the path is enough to find the token.
    assertEquals("INACTIVE", call("PUT", "/api/v1/accessToken/" + id,
        Map.of("id", id, "status", "INACTIVE"), admin).json().get("status").asText());
    assertEquals("ACTIVE", call("PUT", "/api/v1/accessToken/" + id,
        Map.of("status", "ACTIVE"), admin).json().get("status").asText());
    // plainUser() is called again for the DELETE. The quiet duplicate creation only logs the same
    // user in again.
    assertError(403, 403, call("PUT", "/api/v1/accessToken/" + id, Map.of("id", id), plainUser()));
    assertError(403, 403, call("DELETE", "/api/v1/accessToken/" + id, null, plainUser()));
    assertEquals(200, call("DELETE", "/api/v1/accessToken/" + id, null, admin).status);
    // Reading a deleted token returns status 200 with the literal body null, not a 404.
    assertEquals("null", call("GET", "/api/v1/accessToken/" + id, null, admin).body);

    String limited = call("POST", "/api/v1/accessToken",
        Map.of("name", "s" + S, "srcPattern", "10\\..*"), admin).json().get("content").asText();
    assertEquals(ADMIN, call("POST", "/api/v1/verifyAccessToken",
        Map.of("content", limited, "srcPattern", "10.0.0.1"), null).json().get("owner").asText());
    assertError(401, 63104, call("POST", "/api/v1/verifyAccessToken",
        Map.of("content", limited, "srcPattern", "192.168.0.1"), null));
    assertError(401, 63101, call("POST", "/api/v1/verifyAccessToken",
        Map.of("content", "unknown-EXAMPLE.COM"), null));
    // An empty body lacks required fields and gets 400 with 55006. Users, groups and roles give
    // the same code when their name or password is left out.
    assertError(400, 55006, call("POST", "/api/v1/accessToken", Map.of(), admin));
  }

  @Test
  void usersAreManagedAndGetKeytabsTheKdcAccepts() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String user = "u" + S;
    assertEquals("Full Name", call("POST", "/api/v1/users", Map.of("userName", user,
        "userPassword", "First-Pw-2024", "fullName", "Full Name"), admin).json()
        .get("fullName").asText());
    assertEquals("a@b.c", call("PUT", "/api/v1/users/" + user, Map.of("userName", user,
        "fullName", "Full Name", "userEmail", "a@b.c"), admin).json().get("userEmail").asText());
    // The first page holds one user. Its cookie is an opaque string and is URL-encoded before
    // being sent back as pagingCookie.
    JsonNode page = call("GET", "/api/v1/users?pageSize=1", null, admin).json();
    String next = call("GET", "/api/v1/users?pageSize=1&pagingCookie="
        + URLEncoder.encode(page.get("cookie").asText(), StandardCharsets.UTF_8), null, admin).body;
    // toString() on a text node keeps the quotes, so this looks for "\"name\"" in the second page.
    // That page must not repeat the first page's user.
    assertFalse(next.contains(page.get("body").get(0).get("userName").toString()), next);

    assertEquals(200, call("PUT", "/api/v1/users/" + user + "/lock", null, admin).status);
    Reply locked = call("POST", "/api/v1/login",
        Map.of("username", user, "password", "First-Pw-2024"), null);
    assertError(401, 1016, locked);
    assertEquals("The account of user " + user + " is locked",
        locked.json().get("errorMessage").asText(), locked.body);
    assertEquals(200, call("PUT", "/api/v1/users/" + user + "/unlock", null, admin).status);
    // This session is opened before the password changes, and it is still used for the keytab
    // download below.
    String own = login(user, "First-Pw-2024");
    // A user changing their own password sends currentPassword. The administrator's reset on the
    // next request sends only newPassword.
    assertEquals(200, call("PUT", "/api/v1/users/" + user + "/update_password",
        Map.of("currentPassword", "First-Pw-2024", "newPassword", "Second-Pw-2024"), own).status);
    assertEquals(200, call("PUT", "/api/v1/users/" + user + "/update_password",
        Map.of("newPassword", "Reset-Pw-2024"), admin).status);
    // Only the reset password is tried, because it is the one in force after both changes.
    login(user, "Reset-Pw-2024");

    // The keytab must be valid after the password changes; kinit checks it against the directory's
    // KDC.
    kinit(download("GET", "/api/v1/users/" + user + "/keytab", null, own), user);
    String host = "HTTP/h" + S;
    // One keytab holds the plain user name and a host-style principal with an explicit realm.
    // kinit is run here only for the host principal.
    kinit(download("POST", "/api/v1/users/multiple/keytabs",
        Map.of("principals", List.of(user, host + "@EXAMPLE.COM")), admin), host);
    // a principal name with a slash travels as one encoded path segment
    kinit(download("GET", "/api/v1/users/HTTP%2Fh" + S + "/keytab", null, admin), host);

    assertEquals(200, call("DELETE", "/api/v1/users/" + user, null, admin).status);
    // After the delete, looking the user up gives 404 with 1005.
    assertError(404, 1005, call("GET", "/api/v1/users/" + user, null, admin));
  }

  @Test
  void userErrors() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String plain = plainUser();
    JsonNode plainVo = call("GET", "/api/v1/users/plain" + S, null, admin).json();
    // path() gives a missing node instead of null, so this also passes when fullName is absent
    // from the reply. The plain user was created without a full name.
    assertFalse(plainVo.path("fullName").isTextual(), plainVo.toString());
    assertError(400, 55006, call("POST", "/api/v1/users", Map.of("userName", "p" + S), admin));
    // A slash in a user name is refused with 500 and 51025.
    assertError(500, 51025, call("POST", "/api/v1/users",
        Map.of("userName", "a/b", "userPassword", "x"), admin));
    assertError(500, 51015, call("POST", "/api/v1/users",
        Map.of("userName", ADMIN, "userPassword", "Dup-Pw-2024"), admin));
    // The administrator account can't be deleted.
    assertError(500, 51021, call("DELETE", "/api/v1/users/" + ADMIN, null, admin));
    assertError(403, 403, call("GET", "/api/v1/users/" + ADMIN + "/keytab", null, plain));
    assertError(403, 403, call("PUT", "/api/v1/users/" + ADMIN + "/update_password",
        Map.of("newPassword", "x"), plain));
    // The same target as the 403 above, but with currentPassword sent. The request now gets past
    // the rights check and fails with 52004 on the wrong current password.
    assertError(500, 52004, call("PUT", "/api/v1/users/" + ADMIN + "/update_password",
        Map.of("currentPassword", "x", "newPassword", "y"), plain));
    // Leaving out newPassword gives 400 with 55005, which is not the 55006 used for other missing
    // fields.
    assertError(400, 55005, call("PUT", "/api/v1/users/" + ADMIN + "/update_password",
        Map.of("currentPassword", "x"), plain));
    assertError(403, 403, call("PUT", "/api/v1/users/" + ADMIN + "/lock", null, plain));
    // An empty principal list is refused with 52007.
    assertError(500, 52007, call("POST", "/api/v1/users/multiple/keytabs",
        Map.of("principals", List.of()), admin));
  }

  @Test
  void groupsHoldMembersOwnersAndLabels() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String group = "g" + S;
    String user = "gu" + S;
    call("POST", "/api/v1/groups", Map.of("groupName", group, "groupDescription", "d"), admin);
    call("POST", "/api/v1/groups", Map.of("groupName", "c" + group), admin);
    // gidNumber is read as text, so the later compare with the user's value is on strings.
    String gid = call("GET", "/api/v1/groups/" + group, null, admin).json().get("gidNumber").asText();
    // A user created with this group in its groups list takes the group's gidNumber.
    assertEquals(gid, call("POST", "/api/v1/users", Map.of("userName", user, "userPassword",
        "Group-Pw-2024", "groups", List.of(group)), admin).json().get("gidNumber").asText());
    call("PUT", "/api/v1/groups/" + group, Map.of("groupName", group, "groupDescription", "e"),
        admin);
    // Puts group "c"+group inside this group. The read below sees it under children.
    call("PUT", "/api/v1/groups/" + group + "/assign",
        Map.of("name", "c" + group, "principalType", "GROUP", "groupName", group), admin);
    call("PUT", "/api/v1/groups/" + group + "/owner/" + user, null, admin);
    call("POST", "/api/v1/labels", Map.of("name", "l" + S), admin);
    call("POST", "/api/v1/groups/" + group + "/labels", Map.of("name", "l" + S), admin);
    // The search lists page by page and returns a body array. The first entry is expected to be
    // this group, since the name carries the unique suffix.
    JsonNode read = call("GET", "/api/v1/groups?revision=1&pageSize=5&searchVal=" + group, null,
        admin).json().get("body").get(0);
    assertEquals("e", read.get("groupDescription").asText());
    // Compared as exact JSON, so the group must have exactly one member.
    assertEquals("[\"" + user + "\"]", read.get("users").toString());
    assertEquals("[\"c" + group + "\"]", read.get("children").toString());
    assertTrue(call("GET", "/api/v1/groups/" + group + "/owners", null, admin).body.contains(user));
    // The user owns only the parent group. With inheritance=true, ownedGroups also lists the child
    // group.
    assertTrue(call("GET", "/api/v1/users/" + user + "/ownedGroups?inheritance=true", null, admin)
        .body.contains("c" + group));
    assertTrue(call("GET", "/api/v1/groups/" + group + "/labels", null, admin).body.contains("l" + S));
    call("DELETE", "/api/v1/groups/" + group + "/labels/l" + S, null, admin);
    // After the label is removed, the labels endpoint returns the literal empty JSON array.
    assertEquals("[]", call("GET", "/api/v1/groups/" + group + "/labels", null, admin).body);

    call("PUT", "/api/v1/groups/" + group + "/deassign",
        Map.of("name", "c" + group, "principalType", "GROUP", "groupName", group), admin);
    call("DELETE", "/api/v1/groups/" + group + "/owner/" + user, null, admin);
    assertEquals("[]", call("GET", "/api/v1/groups/" + group + "/owners", null, admin).body);
    assertEquals(200, call("DELETE", "/api/v1/groups/" + group, null, admin).status);
    assertError(404, 10307, call("GET", "/api/v1/groups/" + group, null, admin));
    // After the group is deleted, the former member's gidNumber differs from the deleted group's.
    assertNotEquals(gid, call("GET", "/api/v1/users/" + user, null, admin).json()
        .get("gidNumber").asText());

    assertError(400, 55006, call("POST", "/api/v1/groups", Map.of(), admin));
    // The child group "c"+group is never deleted, so creating it again gives the duplicate code
    // 51016.
    assertError(500, 51016, call("POST", "/api/v1/groups", Map.of("groupName", "c" + group), admin));
    // The group named default can't be deleted (51022). Assigning the role public into it is also
    // refused, with 51020.
    assertError(500, 51022, call("DELETE", "/api/v1/groups/default", null, admin));
    assertError(500, 51020, call("PUT", "/api/v1/groups/default/assign",
        Map.of("name", "public", "principalType", "ROLE", "groupName", "default"), admin));
    assertError(403, 403, call("POST", "/api/v1/groups", Map.of("groupName", "x" + S), plainUser()));
  }

  @Test
  void rolesAreAssignedToUsersGroupsAndRoles() throws Exception {
    String admin = login(ADMIN, ADMIN_PASSWORD);
    String role = "r" + S;
    call("POST", "/api/v1/roles", Map.of("roleName", role, "roleDescription", "d"), admin);
    call("POST", "/api/v1/roles", Map.of("roleName", "c" + role), admin);
    call("POST", "/api/v1/groups", Map.of("groupName", "rg" + S), admin);
    String user = "ru" + S;
    call("POST", "/api/v1/users", Map.of("userName", user, "userPassword", "Role-Pw-2024"), admin);
    call("PUT", "/api/v1/roles/" + role, Map.of("roleName", role, "roleDescription", "e"), admin);
    // One list of three assignments, one per principal type, used both to assign and later to
    // deassign. heritable is set only on the group entry.
    List<Map<String, Object>> entities = List.of(
        Map.of("name", user, "principalType", "USER", "roleName", role),
        Map.of("name", "rg" + S, "principalType", "GROUP", "roleName", role, "heritable", true),
        Map.of("name", "c" + role, "principalType", "ROLE", "roleName", role));
    for (Map<String, Object> entity : entities) {
      assertEquals(200, call("PUT", "/api/v1/roles/" + role + "/assign", entity, admin).status);
    }
    call("POST", "/api/v1/labels", Map.of("name", "rl" + S), admin);
    call("POST", "/api/v1/roles/" + role + "/labels", Map.of("name", "rl" + S), admin);
    // Each of users, groups, children and labels is compared as exact JSON, so each must hold
    // exactly the one name assigned.
    JsonNode read = call("GET", "/api/v1/roles/" + role + "?revision=1", null, admin).json();
    assertEquals("e", read.get("roleDescription").asText());
    assertEquals("[\"" + user + "\"]", read.get("users").toString());
    assertEquals("[\"rg" + S + "\"]", read.get("groups").toString());
    assertEquals("[\"c" + role + "\"]", read.get("children").toString());
    assertEquals("[\"rl" + S + "\"]", read.get("labels").toString());
    assertTrue(call("GET", "/api/v1/users/" + user, null, admin).json().get("roles").toString()
        .contains(role));
    // DELETE on the labels collection, with no label name, takes every label off the role.
    call("DELETE", "/api/v1/roles/" + role + "/labels", null, admin);
    assertEquals("[]", call("GET", "/api/v1/roles/" + role + "/labels", null, admin).body);

    for (Map<String, Object> entity : entities) {
      assertEquals(200, call("PUT", "/api/v1/roles/" + role + "/deassign", entity, admin).status);
    }
    read = call("GET", "/api/v1/roles?pageSize=5&searchVal=" + role, null, admin).json();
    // The role list shows no users left after the deassign loop.
    assertEquals("[]", read.get("body").get(0).get("users").toString());
    assertEquals(200, call("DELETE", "/api/v1/roles/" + role, null, admin).status);
    assertError(404, 5006, call("GET", "/api/v1/roles/" + role, null, admin));

    assertError(400, 55006, call("POST", "/api/v1/roles", Map.of(), admin));
    // The child role is never deleted, so creating it again gives the duplicate code 51017. The
    // role public can't be deleted (51023).
    assertError(500, 51017, call("POST", "/api/v1/roles", Map.of("roleName", "c" + role), admin));
    assertError(500, 51023, call("DELETE", "/api/v1/roles/public", null, admin));
    assertError(403, 403, call("GET", "/api/v1/roles", null, plainUser()));
  }

  /** Downloads a keytab into a temporary file. */
  private static Path download(String method, String path, Object body, String cookie)
      throws Exception {
    // A separate HttpClient is used because a keytab is binary and call handles text replies. The
    // body, when there is one, is serialized with the base class's JSON mapper.
    HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create(BASE_URL + path)).header("Content-Type", "application/json")
        .header("Cookie", cookie).method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    // On failure the reply is decoded as UTF-8 text, so the server's error JSON becomes the
    // assertion message.
    assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
    // The temporary file is removed when the JVM exits. Files.write returns the same path once the
    // bytes are written.
    Path keytab = Files.createTempFile("account-jobs", ".keytab");
    keytab.toFile().deleteOnExit();
    return Files.write(keytab, response.body());
  }

  /** kinit -k -t against the directory's KDC must accept the keytab for the principal. */
  private static void kinit(Path keytab, String principal) throws Exception {
    // A fresh credential cache for each call, set through KRB5CCNAME, so the default cache of
    // whoever runs the tests is left alone.
    Path cache = Files.createTempFile("account-jobs", ".cc");
    ProcessBuilder kinit = new ProcessBuilder("kinit", "-k", "-t", keytab.toString(), principal)
        .redirectErrorStream(true);
    // Relative to the working directory, so the tests must run from the module directory for this
    // config file to be found.
    kinit.environment().put("KRB5_CONFIG", new File("../hosts/directory/krb5.conf").getAbsolutePath());
    kinit.environment().put("KRB5CCNAME", "FILE:" + cache);
    Process process = kinit.start();
    // The output, with stderr merged in, is read to the end before waitFor. This stops kinit
    // blocking on a full pipe, and the text becomes the failure message.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    // This runs only when kinit succeeded. A failed assertion leaves the cache file behind.
    Files.delete(cache);
  }
}
