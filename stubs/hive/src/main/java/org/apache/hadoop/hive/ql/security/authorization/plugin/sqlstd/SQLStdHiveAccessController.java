/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin.sqlstd;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveMetastoreClientFactory;

/**
 * The engine's own SQL-standard access controller; of it the plug-in uses only the configuration
 * policy.
 */
public class SQLStdHiveAccessController {
  private static final String[] AUTHORIZATION_SETTINGS = {
      "hive.security.authorization.enabled",
      "hive.security.authorization.manager",
      "hive.security.authenticator.manager"};

  public SQLStdHiveAccessController(HiveMetastoreClientFactory metastoreClientFactory, HiveConf conf,
                                    HiveAuthenticationProvider authenticator, HiveAuthzSessionContext ctx)
      throws HiveAuthzPluginException {
  }

  /**
   * In a HiveServer2 session users must not change the authorization settings, so they are added
   * to the restricted list.
   */
  public void applyAuthorizationConfigPolicy(HiveConf hiveConf) throws HiveAuthzPluginException {
    Set<String> restricted = new LinkedHashSet<>(Arrays.asList(
        HiveConf.getVar(hiveConf, HiveConf.ConfVars.HIVE_CONF_RESTRICTED_LIST).split(",")));
    restricted.remove("");
    restricted.addAll(Arrays.asList(AUTHORIZATION_SETTINGS));
    hiveConf.set(HiveConf.ConfVars.HIVE_CONF_RESTRICTED_LIST.varname, String.join(",", restricted));
  }
}
