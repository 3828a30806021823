/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package io.zennenex.inceptor.scheduler;

import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * Where the engine's scheduler gets its pool configuration from and asks whether a user may
 * submit to or administer a pool. Implementations take the engine's configuration.
 */
public abstract class ConfigurationProvider {
  protected ConfigurationProvider(Configuration conf) {
  }

  /**
   * The configuration file of the named scheduler (e.g. "fair"), or null.
   */
  public abstract InputStream getConfigurationInputStream(String name);

  /**
   * The properties of the named scheduler, or null.
   */
  public abstract Properties getComponentProperties(String name);

  public abstract boolean checkPermission(AccessType accessType, PrivilegedEntity privilegedEntity, String user);
}
