/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;

/**
 * Named by hive.security.authorization.manager; the engine asks it for one authorizer per session.
 */
public interface HiveAuthorizerFactory {
  HiveAuthorizer createHiveAuthorizer(HiveMetastoreClientFactory metastoreClientFactory, HiveConf conf,
                                      HiveAuthenticationProvider hiveAuthenticator,
                                      HiveAuthzSessionContext ctx) throws HiveAuthzPluginException;
}
