package io.zennenex.guardian.utils;

import io.zennenex.guardian.client.v2.GuardianClientV2Factory;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.List;

import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IKadmin by forwarding every call to the Guardian-backed KadminV2 when it answers a
 * health check, and otherwise to the LDAP-backed Kadmin.
 */
public class KadminProxy implements IKadmin {

  private static final Logger LOG = LoggerFactory.getLogger(KadminProxy.class);

  private final Kadmin kadmin;

  private final KadminV2 kadminV2;

  /**
   * Compared with equals against the exception message, so a 61010 error counts as "not found"
   * only when its message matches this exact text.
   */
  private static final String ERROR_MSG_404 = String.format("ErrorCode: %d, ErrorMessage: %s",
          61010, "The requested resource could not be found.");

  /**
   * Either backend may be null, but not both, so kadminProxy() always has at least one candidate.
   */
  private KadminProxy(Kadmin kadmin, KadminV2 kadminV2) {
    if (kadmin == null && kadminV2 == null) {
      throw new IllegalArgumentException("Kadmin and KadminV2 cannot be null at the same time");
    }
    this.kadmin = kadmin;
    this.kadminV2 = kadminV2;
  }

  @Override
  public List<String> listPrincipals() throws Exception {
    return kadminProxy().listPrincipals();
  }

  @Override
  public List<String> listPrincipals(String prefix) throws Exception {
    return kadminProxy().listPrincipals(prefix);
  }

  @Override
  public void addPrincipal(String principal, String userPassword) throws Exception {
    kadminProxy().addPrincipal(principal, userPassword);
  }

  @Override
  public void addPrincipal(String principal, String userPassword, boolean principalAsUsername)
          throws Exception {
    kadminProxy().addPrincipal(principal, userPassword, principalAsUsername);
  }

  @Override
  public void addPrincipalWithRandkey(String principal, boolean principalAsUsername)
          throws Exception {
    kadminProxy().addPrincipalWithRandkey(principal, principalAsUsername);
  }

  @Override
  public void delPrincipal(String principal) throws Exception {
    kadminProxy().delPrincipal(principal);
  }

  @Override
  public void delPrincipal(String principal, boolean principalAsUsername) throws Exception {
    kadminProxy().delPrincipal(principal, principalAsUsername);
  }

  @Override
  public void changePassword(String principal, String password) throws Exception {
    kadminProxy().changePassword(principal, password);
  }

  @Override
  public void changePasswordWithRandkey(String pricipal) throws Exception {
    kadminProxy().changePasswordWithRandkey(pricipal);
  }

  @Override
  public Keytab generateKeytab(String principal) throws Exception {
    return kadminProxy().generateKeytab(principal);
  }

  @Override
  public Keytab addEntry(String principal, String password) throws Exception {
    return kadminProxy().addEntry(principal, password);
  }

  /**
   * The health check runs on every call, so each operation makes one extra Guardian request, and
   * the backend choice can change between calls.
   */
  private IKadmin kadminProxy() throws GuardianClientException {
    if (kadminV2 == null) {
      // With no KadminV2 configured, this logs at info level on every call.
      LOG.info("Failed to initialize kadmin V2. Use kadmin V1 instead");
      return kadmin;
    }

    try {
      GuardianClientV2Factory.getInstance(kadminV2.getConf()).getHealthStatus();
      return kadminV2;
    } catch (GuardianClientException e) {
      // Only 401, 302, or 61010 with the exact not-found message mean V2 is unsupported. Any other
      // Guardian error is rethrown and does not fall back to V1.
      if (e.getReturnCode() == 401
              || e.getReturnCode() == 302
              || (e.getReturnCode() == 61010
              && ERROR_MSG_404.equals(e.getMessage()))) {
        // A V2-only proxy cannot fall back, so an unsupported V2 becomes an IllegalStateException
        // here.
        if (kadmin == null) {
          throw new IllegalStateException(
                  "Kadmin V2 not supported, but failed to initialize kadmin V1 meanwhile");
        }
        LOG.info("Kadmin V2 not supported. Use kadmin V1 instead");
        return kadmin;
      }
      throw e;
    }
  }


  /**
   * A builder for generating {@link KadminProxy}
   */
  public static class Builder {

    private String user = "admin";

    private String password;

    private boolean isSystem;

    private String realm = "TDH";

    private String domain = "dc=tdh";

    private String guardianAddress;

    private boolean guardianTlsEnabled = true;

    private String ldapHost;

    private int ldapPort = 10389;

    private boolean ldapTlsEnabled = false;

    /**
     * The default user using to initialize the {@link KadminProxy}
     *
     * @param user The username, the default value is admin.
     * @return this object
     */
    public Builder user(String user) {
      this.user = user;
      return this;
    }

    /**
     * Specify the password to connect to Guardian and LDAP service. Maybe it is the user password,
     * maybe it is system password
     *
     * @param password The password
     * @return this object
     */
    public Builder password(String password) {
      this.password = password;
      return this;
    }

    /**
     * Whether the user is the system user
     *
     * @param isSystem true if is system user
     * @return this object
     */
    public Builder isSystem(boolean isSystem) {
      this.isSystem = isSystem;
      return this;
    }

    /**
     * The kerberos realm. The default is "TDH"
     *
     * @param realm The realm of kerberos
     * @return this object
     */
    public Builder realm(String realm) {
      this.realm = realm;
      return this;
    }

    /**
     * The LDAP domain, default is `dc=tdh`. Note that it only works if ldap protocol is used
     *
     * @param domain The LDAP domain
     * @return this object
     */
    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    /**
     * The server address of guardian service, such as
     * <code>hello-guardian-server-0.hello-guardian-server.default.svc.cluster.local:8380</code>
     *
     * @param guardianAddress guardian address
     * @return this object
     */
    public Builder guardianAddress(String guardianAddress) {
      this.guardianAddress = guardianAddress;
      return this;
    }

    /**
     * Whether to use secure http connect to Guardian service.
     *
     * @param guardianTlsEnabled true if use secure http connection, default is true
     * @return this object
     */
    public Builder guardianTlsEnabled(boolean guardianTlsEnabled) {
      this.guardianTlsEnabled = guardianTlsEnabled;
      return this;
    }

    /**
     * The LDAP host, such as
     * <code>hello-ldap-0.ldapsvc.default.svc.cluster.local</code>
     *
     * @param ldapHost ldap host
     * @return this object
     */
    public Builder ldapHost(String ldapHost) {
      this.ldapHost = ldapHost;
      return this;
    }

    /**
     * Specify the port to use to communicate with the ldap executor
     *
     * @param ldapPort port used to communicate with the ldap executor, the default is 10389
     * @return this object
     */
    public Builder ldapPort(int ldapPort) {
      this.ldapPort = ldapPort;
      return this;
    }

    /**
     * Whether to use TLS to communicate with the ldap executor
     *
     * @param ldapTlsEnabled true if use secure communication
     * @return this object
     */
    public Builder ldapTlsEnabled(boolean ldapTlsEnabled) {
      this.ldapTlsEnabled = ldapTlsEnabled;
      return this;
    }

    /**
     * A backend is built only for a non-empty address. ldapHost enables Kadmin and guardianAddress
     * enables KadminV2. With neither set, the constructor throws IllegalArgumentException. user,
     * password, isSystem and realm go to both backends, while domain goes only to Kadmin.
     */
    public KadminProxy build() {
      Kadmin kadmin = null;
      KadminV2 kadminV2 = null;

      if (StringUtils.isNotEmpty(ldapHost)) {
        kadmin = new Kadmin(user, isSystem, password, ldapHost, ldapPort, ldapTlsEnabled, domain,
                realm);
      }
      if (StringUtils.isNotEmpty(guardianAddress)) {
        kadminV2 =
                new KadminV2.Builder().user(user).password(password).isSystem(isSystem)
                        .address(guardianAddress).tlsEnabled(guardianTlsEnabled).realm(realm)
                        .build();
      }
      return new KadminProxy(kadmin, kadminV2);
    }
  }
}
