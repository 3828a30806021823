/*
 * Runs the client against a real server. It configures the address, user and password from the
 * arguments, gets the shared client from GuardianClientFactory, prints the health status and all
 * user names, then checks whether that user may SELECT db1/t1 in data source "example". Heartbeat
 * reporting is switched off before the client is created.
 */
package io.zennenex.guardian.client.example;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.UserVo;

import java.util.Arrays;

/**
 * How a service uses the client: log in to the server, look up users and check one access.
 * Arguments: server address (host:port), user, password.
 */
public class ClientExample {

  public static void main(String[] args) throws Exception {
    GuardianConfiguration conf = new GuardianConfiguration();
    conf.set(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname, args[0]);
    conf.set(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname, args[1]);
    conf.set(GuardianVars.GUARDIAN_CONNECTION_PASSWORD.varname, args[2]);
    conf.setBoolean(GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);

    GuardianClient client = GuardianClientFactory.getInstance(conf);
    System.out.println("Server health: " + client.getHealthStatus().getStatus());
    for (UserVo user : client.getUsers()) {
      System.out.println("User: " + user.getUserName());
    }
    PermissionVo select = new PermissionVo("example", Arrays.asList("db1", "t1"), "SELECT");
    System.out.println(args[1] + " may SELECT example/db1/t1: " + client.checkAccess(args[1], select));
    // Ends the JVM at once, without waiting for any other running threads.
    System.exit(0);
  }
}
