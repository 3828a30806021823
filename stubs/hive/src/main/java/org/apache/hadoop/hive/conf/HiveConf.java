/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * The engine's configuration: Hadoop's configuration plus hive-site.xml from the classpath.
 */
public class HiveConf extends Configuration {

  public HiveConf() {
    super();
    addResource("hive-site.xml");
  }

  /**
   * The engine settings the plug-in reads, with their keys and defaults.
   */
  public enum ConfVars {
    METASTOREURIS("hive.metastore.uris", ""),
    METASTORE_KERBEROS_PRINCIPAL("hive.metastore.kerberos.principal", "hive-metastore/_HOST@EXAMPLE.COM"),
    HIVE_SERVER2_PLAIN_LDAP_URL("hive.server2.authentication.ldap.url", null),
    HIVE_SERVER2_PLAIN_LDAP_BASEDN("hive.server2.authentication.ldap.baseDN", null),
    HIVE_SERVER2_PLAIN_LDAP_DOMAIN("hive.server2.authentication.ldap.Domain", null),
    HIVE_CONF_RESTRICTED_LIST("hive.conf.restricted.list", "hive.security.authenticator.manager"),
    INCEPTOR_COMPACTOR_GUARDIAN_REGISTER_ENABLED("inceptor.compactor.guardian.register.enabled", "false");

    public final String varname;
    public final String defaultVal;

    ConfVars(String varname, String defaultVal) {
      this.varname = varname;
      this.defaultVal = defaultVal;
    }
  }

  public static String getVar(Configuration conf, ConfVars var) {
    return conf.get(var.varname, var.defaultVal);
  }

  public static boolean getBoolVar(Configuration conf, ConfVars var, boolean defaultVal) {
    return conf.getBoolean(var.varname, defaultVal);
  }
}
