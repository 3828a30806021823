package io.zennenex.guardian.server.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the real server on 127.0.0.1:8380 against the database and the directory of
 * guardian-site.xml and fortress.properties (hosts/start.sh), once per test JVM: every subclass
 * shares the same cached application context. Requests go over HTTP.
 */
@SpringBootTest(classes = GuardianServerBootApplication.class,
    webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class GuardianServerTestBase {
  protected static final String BASE_URL = "http://127.0.0.1:8380";
  /** The administrator of predefinedUsers.json. */
  protected static final String ADMIN = "admin";
  protected static final String ADMIN_PASSWORD = "Admin-Pw-2024";
  protected static final ObjectMapper JSON = new ObjectMapper();
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  static {
    // Realm and KDC of the directory, for the Kerberos logins of the server (tests run in 011_boot)
    System.setProperty("java.security.krb5.conf",
        new File("../hosts/directory/krb5.conf").getAbsolutePath());
  }

  /** An HTTP exchange: status, body and the session cookie the server set, if any. */
  protected static final class Reply {
    public final int status;
    public final String body;
    public final String cookie;

    Reply(HttpResponse<String> response) {
      this.status = response.statusCode();
      this.body = response.body();
      this.cookie = response.headers().allValues("Set-Cookie").stream()
          .filter(c -> c.startsWith("GUARDIAN_SESSIONID=")).map(c -> c.split(";")[0])
          .findFirst().orElse(null);
    }

    public JsonNode json() throws Exception {
      return JSON.readTree(body);
    }
  }

  /** Sends a request; body is serialized as JSON when not null, cookie may be null. */
  protected static Reply call(String method, String path, Object body, String cookie)
      throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE_URL + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
    if (cookie != null) {
      request.header("Cookie", cookie);
    }
    return new Reply(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()));
  }

  /** The reply is the error the code raises: this HTTP status and this return code. */
  protected static void assertError(int status, int returnCode, Reply reply) throws Exception {
    assertEquals(status, reply.status, reply.body);
    assertEquals(returnCode, reply.json().get("returnCode").asInt(), reply.body);
  }

  /** Logs in and returns the session cookie; fails unless the login is accepted. */
  protected static String login(String user, String password) throws Exception {
    Reply reply = call("POST", "/api/v1/login",
        JSON.createObjectNode().put("username", user).put("password", password), null);
    if (reply.status != 200 || reply.cookie == null) {
      throw new AssertionError("login of " + user + " failed: " + reply.status + " " + reply.body);
    }
    return reply.cookie;
  }
}
