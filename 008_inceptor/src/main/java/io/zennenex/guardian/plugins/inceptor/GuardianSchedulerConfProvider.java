/*
 * Supplies scheduler configuration and scheduler permission decisions backed by Guardian. The
 * constructor resolves two component IDs, one for the service and one for the metastore, builds a
 * Guardian client for each and hands the service client to InceptorSchedulerProvider.
 * Configuration lookups map a name to a SchedulerType and ask that provider for XML or properties,
 * returning null instead of throwing when the name or the Guardian call fails. checkPermission
 * requires ACCESS and then a global grant on the metastore component, and falls back to data
 * source checks on the service component.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerType;
import io.zennenex.guardian.plugins.common.utils.PermUtil;
import io.zennenex.inceptor.scheduler.AccessType;
import io.zennenex.inceptor.scheduler.ConfigurationProvider;
import io.zennenex.inceptor.scheduler.PrivilegedEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of Scheduler configuration for GuardianSchedulerClient
 */
public class GuardianSchedulerConfProvider extends
    ConfigurationProvider {
  private static final Logger LOG = LoggerFactory
      .getLogger(GuardianSchedulerConfProvider.class);
  /**
   * Fetches scheduler XML and properties through the service client.
   */
  final InceptorSchedulerProvider provider;
  final String serviceId;
  final String metaStoreServiceId;
  final GuardianClient serviceGuardianClient;
  final GuardianClient metaStoreGuardianClient;

  public GuardianSchedulerConfProvider(Configuration conf) throws GuardianClientException {
    super(conf);
    // Hive.metastore.service.id
    String _metaStoreServiceId = conf.get("hive.metastore.service.id");
    // Hive.service.id
    String _serviceId = conf.get("hive.service.id");
    // The service ID comes from hive.service.id, else from the guardian.xml component; an empty
    // result is only logged and construction continues.
    if (StringUtils.isEmpty(_serviceId)) {
      //try to read serviceId from guardian.xml
      GuardianConfiguration guardianConf = new GuardianConfiguration();
      _serviceId = guardianConf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
          GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
      if (StringUtils.isEmpty(_serviceId)) {
        LOG.error("Configuration {} or {} must be set when initializing " +
                "GuardianSchedulerConfProvider.",
            "hive.service.id",
            GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
      }
    }
    // With no metastore ID the metastore client uses the service component, making the two IDs
    // equal.
    if (StringUtils.isEmpty(_metaStoreServiceId)) {
     _metaStoreServiceId = _serviceId;
    }
    this.serviceId = _serviceId;
    this.metaStoreServiceId = _metaStoreServiceId;
    GuardianConfiguration clientConf = new GuardianConfiguration();
    clientConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, serviceId);
    // Init serviceGuardianClient
    serviceGuardianClient = GuardianClientFactory.getInstance(clientConf);
    // The same configuration object is changed after the service client is built and then reused
    // for the metastore client.
    clientConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, metaStoreServiceId);
    // Heartbeat is turned off only for a separate metastore component; when the IDs match, the
    // setting stays as read.
    if (!Objects.equals(serviceId, metaStoreServiceId)) {
      clientConf.setBoolean(
              GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname, false);
      LOG.info("Disable heartbeat of component: {}", metaStoreServiceId);
    }
    // Init metaStoreGuardianClient
    metaStoreGuardianClient = GuardianClientFactory.getInstance(clientConf);

    provider = new InceptorSchedulerProvider(serviceGuardianClient, conf);
  }

  @Override
  public InputStream getConfigurationInputStream(String name) {
    InputStream stream = null;
    try {
      // The name is lower-cased before the enum lookup; an unknown name throws
      // IllegalArgumentException, which the RuntimeException handler below catches.
      SchedulerType type = Enum.valueOf(SchedulerType.class, name.toLowerCase());
      String xml = provider.getSchedulerXml(type);
      LOG.info("Loading xml from Guardian for {}: {}", type, xml);
      stream = new ByteArrayInputStream(xml.getBytes());
    } catch (RuntimeException e) {
      LOG.error("Cannot recognize the configuration name " + name, e);
    } catch (GuardianClientException e) {
      LOG.error("Cannot load configurations from Guardian service", e);
    }
    // Null when either step failed, so callers get no stream rather than an exception.
    return stream;
  }

  @Override
  public Properties getComponentProperties(String name) {
    Properties properties = null;
    try {
      SchedulerType type = Enum.valueOf(SchedulerType.class, name.toLowerCase());
      properties = provider.getSchedulerProperties(type);
    } catch (RuntimeException e) {
      LOG.error("Cannot recognize the configuration name " + name, e);
    } catch (GuardianClientException e) {
      LOG.error("Cannot load configurations from Guardian service", e);
    }
    // Null on the same failures as getConfigurationInputStream.
    return properties;
  }

  @Override
  public boolean checkPermission(AccessType accessType, PrivilegedEntity privilegedEntity, String user) {
    List<String> dataSource = InceptorPermUtil.convert(privilegedEntity);

    int len = dataSource.size();

    // In check process first check global then from end to start
    // Check global access on metastore service
    if (!PermUtil.checkGlobalAccess(
        metaStoreGuardianClient, metaStoreServiceId, user)) {
      return false;
    }
    // First check global permission on meta store service
    if (checkGuardianAccess(metaStoreGuardianClient,
        PermUtil.global(metaStoreServiceId, convert(accessType)), user)) {
      return true;
    }
    // Then check the data source and its prefixes on service guardian
    for (int i = len - 1; i > 0; --i) {
      PermissionVo permVo = new PermissionVo(serviceId,
          dataSource.subList(0, i + 1), convert(accessType));
      if (checkGuardianAccess(serviceGuardianClient, permVo, user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Client errors are logged and read as denied, so a failing Guardian call never grants access.
   */
  private boolean checkGuardianAccess(GuardianClient client, PermissionVo perm, String user) {
    boolean result = false;
    try {
      result = client.checkAccess(user, perm);
      LOG.debug("Guardian Check: user [{}] has permission [{}] result is {}",
          user, perm, result);
    } catch (GuardianClientException e) {
      LOG.error("Error occurs when checking access using Guardian: ", e);
    }
    return result;
  }

  /**
   * SUBMIT_APP maps to SUBMIT and ADMIN_QUEUE to ADMIN; any other access type becomes UNKNOWN,
   * which is still sent to Guardian as a permission name.
   */
  private String convert(AccessType accessType) {
    switch (accessType) {
      case SUBMIT_APP:
        return "SUBMIT";
      case ADMIN_QUEUE:
        return "ADMIN";
      default:
        return "UNKNOWN";
    }
  }
}
