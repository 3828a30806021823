package io.zennenex.guardian.core.util;

import io.zennenex.guardian.core.entity.Principal;
import io.zennenex.guardian.core.util.shell.ExecutionResult;
import io.zennenex.guardian.core.util.shell.Executor;
import io.zennenex.guardian.core.util.shell.ShellExecutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.KerberosMgr;
import org.apache.directory.fortress.core.KerberosMgrFactory;
import org.apache.directory.fortress.core.model.Krb5Policy;
import org.apache.directory.fortress.core.model.Krb5Principal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for kerberos operations.
 */
@Deprecated
public class KerberosUtil {

  private static final Logger LOG = LoggerFactory.getLogger(KerberosUtil.class);

  private static final String KERBEROS_PATH =
      "/usr/lib/mit/bin:/usr/lib/mit/sbin:/usr/kerberos/sbin:/usr/kerberos/bin";

  private static final String exportCommand = "export PATH=$PATH:" + KERBEROS_PATH + "\n";


  public static class KerberosResult {
    ExecutionResult executionResult;
    boolean kerberosSuccess;

    public KerberosResult(ExecutionResult executionResult, boolean success) {
      this.executionResult = executionResult;
      this.kerberosSuccess = success;
    }

    public ExecutionResult getExecutionResult() {
      return this.executionResult;
    }

    public boolean isSuccessful() {
      return kerberosSuccess;
    }
  }

  /**
   * Replaces the given secrets in a command so that it can be logged safely.
   */
  private static String maskSecrets(String command, String... secrets) {
    String masked = command;
    for (String secret : secrets) {
      if (StringUtils.isNotEmpty(secret)) {
        masked = masked.replace(kadminQuote(secret).replace("'", "'\\''"), "******");
        masked = masked.replace(secret.replace("'", "'\\''"), "******");
        masked = masked.replace(secret, "******");
      }
    }
    return masked;
  }

  /**
   * Quotes a value as a single shell word.
   */
  private static String shellQuote(String value) {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  /**
   * Quotes a value as a single word of a kadmin query.
   */
  private static String kadminQuote(String value) {
    return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
  }

  /**
   * Create a new principal in kerberos kdc. If no password is provided, a random key will be
   * automatically generated.
   *
   * @param principal addprinc parameter
   * @param kadmin kadmin principal
   * @return Kerberos execution result
   * @throws IOException execution problem
   */
  public static KerberosResult addPrincipal(Principal principal, Principal kadmin)
      throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String listPrincsCommand;
    if (StringUtils.isEmpty(principal.getPassword())) {
      listPrincsCommand = String.format(
          "kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(kadmin)),
          shellQuote(kadmin.getPassword()),
          shellQuote("addprinc +requires_preauth -randkey " + principal));
    } else {
      listPrincsCommand = String.format(
          "kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(kadmin)),
          shellQuote(kadmin.getPassword()),
          shellQuote("addprinc +requires_preauth -pw " + kadminQuote(principal.getPassword()) + " "
              + principal));
    }
    LOG.debug(exportCommand
        + maskSecrets(listPrincsCommand, kadmin.getPassword(), principal.getPassword()));
    ExecutionResult result = executor.executeOrFailure(exportCommand + listPrincsCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Principal .+@.+ created\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  /**
   * Obtain keytab from given principal
   *
   * @param principal xst parameter
   * @param kadmin kadmin principal
   * @param keytabName output keytab name
   * @return Kerberos execution result
   * @throws IOException execution problem
   */
  public static KerberosResult getKeytab(Principal principal, Principal kadmin, String keytabName)
      throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String getKeytabCommand =
        String.format("kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(kadmin)),
            shellQuote(kadmin.getPassword()),
            shellQuote("xst -norandkey -k " + keytabName + " " + principal));
    LOG.debug(exportCommand + maskSecrets(getKeytabCommand, kadmin.getPassword()));
    ExecutionResult result = executor.executeOrFailure(exportCommand + getKeytabCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches(".*added to keytab.*")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  /**
   * Only in MIT lockout-after-failure is supported.
   *
   * When the password_lockout_duration is 0, here we also think the principal is locked
   * until system admin unlocks manually.
   *
   * @return true if the kerberos principal is locked.
   */
  public static boolean isLocked(Principal principal) throws IOException {
    try {
      KerberosMgr kerberosMgr = KerberosMgrFactory.createInstance();
      String princ = principal.toString();

      List<Krb5Principal> krb5PrincipalList = kerberosMgr.find(new Krb5Principal(princ));
      Krb5Policy krb5Policy = kerberosMgr.read(new Krb5Policy("default"));

      if (krb5PrincipalList == null || krb5PrincipalList.size() == 0) {
        // No such principal in the kdc
        return true;
      }
      for (Krb5Principal krb5Principal : krb5PrincipalList) {
        if (krb5Principal.getKrbPrincipalName().equals(princ)
            || krb5Principal.getKrbPrincipalName().startsWith(princ + "@")) {
          long fail_auth_count = krb5Principal.getKrbLoginFailedCount();
          long last_failed = Long.MIN_VALUE;
          if (krb5Principal.getKrbLastFailedAuth() != null) {
            last_failed = krb5Principal.getKrbLastFailedAuth().getTime();
          }
          long pw_max_fail = krb5Policy.getKrbPwdMaxFailure();
          // The lockout duration is given in seconds; convert it to milliseconds.
          long pw_lockout_duration = krb5Policy.getKrbPwdLockoutDuration() * 1000L;
          if (pw_max_fail > 0 && fail_auth_count >= pw_max_fail) {
            long now = System.currentTimeMillis();
            if (pw_lockout_duration == 0) {
              // Think as if it is locked always.
              return true;
            }
            long maxLockTime = last_failed + pw_lockout_duration;
            if (maxLockTime > now) {
              return true;
            } else {
              return false;
            }
          } else {
            return false;
          }
        }
      }
    } catch (org.apache.directory.fortress.core.SecurityException se) {
      // It is a problem here, so think it is locked by default.
      LOG.warn("Cannot detect whether the principal is locked.", se);
      return true;
    }
    return true;
  }

  public static Map<String, Boolean> isLocked(List<String> principals) throws IOException {
    Map<String, Boolean> results = new HashMap<>();
    try {
      if (principals == null || principals.size() == 0) {
        return results;
      }
      KerberosMgr kerberosMgr = KerberosMgrFactory.createInstance();

      List<Krb5Principal> krb5PrincipalList = kerberosMgr.find(new Krb5Principal(""));
      Krb5Policy krb5Policy = kerberosMgr.read(new Krb5Policy("default"));

      if (krb5PrincipalList == null || krb5PrincipalList.size() == 0) {
        // No such principal in the kdc
        for (String princ : principals) {
          results.put(princ, true);
        }
        return results;
      }

      Set<String> princSet = new HashSet<>();
      for (String princ : principals) {
        princSet.add(princ);
      }

      for (Krb5Principal krb5Principal : krb5PrincipalList) {
        String princName = krb5Principal.getKrbPrincipalName().split("@")[0];
        if (princSet.contains(princName)) {
          long fail_auth_count = krb5Principal.getKrbLoginFailedCount();
          long last_failed = Long.MIN_VALUE;
          if (krb5Principal.getKrbLastFailedAuth() != null) {
            last_failed = krb5Principal.getKrbLastFailedAuth().getTime();
          }
          long pw_max_fail = krb5Policy.getKrbPwdMaxFailure();
          // The lockout duration is given in seconds; convert it to milliseconds.
          long pw_lockout_duration = krb5Policy.getKrbPwdLockoutDuration() * 1000L;
          if (pw_max_fail > 0 && fail_auth_count >= pw_max_fail) {
            if (pw_lockout_duration == 0) {
              // Think as if it is locked always.
              results.put(princName, true);
            }else {
              long now = System.currentTimeMillis();
              long maxLockTime = last_failed + pw_lockout_duration;
              if (maxLockTime > now) {
                results.put(princName, true);
              } else {
                results.put(princName, false);
              }
            }
          } else {
            results.put(princName, false);
          }
        }
      }
    } catch (org.apache.directory.fortress.core.SecurityException se) {
      LOG.warn("Cannot detect whether the principal is locked.", se);
    }
    return results;
  }

  /**
   * Unlock a kerberos principal. In MIT kdc, this is just a configuration of principal that allow
   * the principal obtain a new kerberos ticket.
   *
   * @param principal the kerberos principal
   * @param kadmin kadmin principal
   * @return kerberos execution result
   * @throws IOException execution problem
   */
  public static KerberosResult unLock(Principal principal, Principal kadmin) throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String unLockCommand = String.format("kadmin -p %s -w %s -q %s",
        shellQuote(String.valueOf(kadmin)), shellQuote(kadmin.getPassword()),
        shellQuote("modprinc -unlock +allow_tix " + principal));
    LOG.debug(exportCommand + maskSecrets(unLockCommand, kadmin.getPassword()));
    ExecutionResult result = executor.executeOrFailure(exportCommand + unLockCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Principal .+@.+ modified\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  /**
   * To lock a principal in kerberos.
   * The allow_tix flag of the principal is removed so that the KDC refuses to issue tickets
   * for it.
   *
   * @param principal Kerberos principal.
   * @param kadmin kadmin principal
   * @return Kerberos execution result.
   * @throws IOException execution problem
   */
  public static KerberosResult lock(Principal principal, Principal kadmin) throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String lockCommand = String.format("kadmin -p %s -w %s -q %s",
        shellQuote(String.valueOf(kadmin)), shellQuote(kadmin.getPassword()),
        shellQuote("modprinc -allow_tix " + principal));
    LOG.debug(exportCommand + maskSecrets(lockCommand, kadmin.getPassword()));
    ExecutionResult result = executor.executeOrFailure(exportCommand + lockCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Principal .+@.+ modified\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  /**
   * Delete a Kerberos principal from kdc.
   *
   * @param principal service to be deleted
   * @param kadmin admin kerberos user
   * @return Kerberos execution result
   * @throws IOException Execution failure
   */
  public static KerberosResult deletePrincipal(Principal principal, Principal kadmin)
      throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String listPrincsCommand = String.format("kadmin -p %s -w %s -q %s",
        shellQuote(String.valueOf(kadmin)), shellQuote(kadmin.getPassword()),
        shellQuote("delprinc -force " + principal));
    LOG.debug(exportCommand + maskSecrets(listPrincsCommand, kadmin.getPassword()));
    ExecutionResult result = executor.executeOrFailure(exportCommand + listPrincsCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Principal .+@.+ deleted\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  /**
   * Change the password of a kerberos principal.
   */
  public static KerberosResult changePassword(Principal principal, String oldPwd, String newPwd)
      throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    if (StringUtils.isEmpty(oldPwd) || StringUtils.isEmpty(newPwd)) {
      // Empty passwords are not allowed.
      throw new Executor.ExitCodeException(1,
          "Empty password is not allowed for principal.");
    }
    String cpwCommand = String
        .format("kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(principal)),
            shellQuote(oldPwd), shellQuote("cpw -pw " + kadminQuote(newPwd) + " " + principal));
    LOG.debug(exportCommand + maskSecrets(cpwCommand, oldPwd, newPwd));
    ExecutionResult result = executor.executeOrFailure(exportCommand + cpwCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Password for .+@.+ changed\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  public static KerberosResult changePassword(Principal principal, String newPwd)
      throws IOException {
    return changePassword(principal, principal.getPassword(), newPwd);
  }

  /**
   * Reset the password of a kerberos principal.
   */
  public static KerberosResult resetPassword(Principal principal, Principal kadmin, String newPwd)
      throws IOException {
    ShellExecutor executor = ShellExecutor.withoutSudo();
    String cpwCommand;
    if (StringUtils.isEmpty(newPwd)) {
      // Reset with a random key.
      cpwCommand = String
          .format("kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(kadmin)),
              shellQuote(kadmin.getPassword()), shellQuote("cpw -randkey " + principal));
    } else {
      cpwCommand = String.format("kadmin -p %s -w %s -q %s", shellQuote(String.valueOf(kadmin)),
          shellQuote(kadmin.getPassword()), shellQuote("cpw -pw " + kadminQuote(newPwd) + " " + principal));
    }
    LOG.debug(exportCommand + maskSecrets(cpwCommand, kadmin.getPassword(), newPwd));
    ExecutionResult result = executor.executeOrFailure(exportCommand + cpwCommand);
    String[] lines = result.getExecOutput().split("\n");
    for (String line : lines) {
      if (line.matches("Password for .+@.+ changed\\.")
          || line.matches("Key for .+@.+ randomized\\.")) {
        return new KerberosResult(result, true);
      }
    }
    return new KerberosResult(result, false);
  }

  public static KerberosResult resetPassword(Principal principal, Principal kadmin)
      throws IOException {
    return resetPassword(principal, kadmin, principal.getPassword());
  }

}
