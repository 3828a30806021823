package io.zennenex.guardian.client.v2;

import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.common.model.v2.UserVo;

import java.util.List;

/**
 * Client of the Guardian server for Kerberos principal administration (012 KadminV2, KadminProxy)
 * and server health.
 */
public interface GuardianClientV2 {

  /**
   * Health of the server and of the directory and database behind it. Needs no login, so it also
   * shows whether a server answers at all.
   */
  HealthStatus getHealthStatus() throws GuardianClientException;

  /**
   * The keytab of a principal, as the bytes of a keytab file. The principal may be a user name
   * ("user1"), a service name ("hive/host1") or a full principal ("hive/host1@REALM").
   */
  byte[] generateKeytab(String principal) throws GuardianClientException;

  void addUser(UserVo user) throws GuardianClientException;

  /**
   * Kerberos principals of the users whose name starts with the prefix; an empty prefix lists all.
   */
  List<String> getKrb5Principals(String prefix) throws GuardianClientException;

  void deleteUser(String username) throws GuardianClientException;

  /**
   * Sets a new password without the current one (an administrator's reset).
   */
  void resetUserPassword(String username, String password) throws GuardianClientException;
}
