/*
 * Registers a YARN service with Guardian and serves its queue lookups and scheduler
 * administration. initiate checks the registrant against the derived YARN super user. It then
 * grants default access, admin and submit permissions, and seeds the yarn-site scheduler
 * properties and default capacity and fair scheduler queue trees when none are stored. Lookup,
 * scheduler type, inactive queues and XML generation all go through one YarnResourceMgr, created
 * on first use with serviceName as its component. refreshQueue logs in through Kerberos and asks
 * the ResourceManager admin protocol to reload its queues.
 */
package io.zennenex.guardian.resource.yarn;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.plugins.common.utils.PropUtils;
import io.zennenex.guardian.plugins.common.yarn.properties.YarnCSContainerProps;
import io.zennenex.guardian.plugins.common.yarn.properties.YarnCapacityQuotaProps;
import io.zennenex.guardian.plugins.common.yarn.properties.YarnFairContainerProps;
import io.zennenex.guardian.plugins.common.yarn.properties.YarnFairQuotaProps;
import io.zennenex.guardian.resource.KerberosUtils;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.ResourceServiceManager;
import io.zennenex.guardian.resource.yarn.properties.YarnSiteSchedulerProps;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.client.ClientRMProxy;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.factories.RecordFactory;
import org.apache.hadoop.yarn.factory.providers.RecordFactoryProvider;
import org.apache.hadoop.yarn.server.api.ResourceManagerAdministrationProtocol;
import org.apache.hadoop.yarn.server.api.protocolrecords.RefreshQueuesRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnResourceSvc extends ResourceBaseService {

	private static final Logger LOG = LoggerFactory.getLogger(YarnResourceSvc.class);

	/**
	 * Configuration keys handed to the inherited getSuperUser to derive the YARN super user.
	 */
	private static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";

	private static final String YARN_KERBEROS_PRINCIPAL = "yarn.resourcemanager.principal";

	/**
	 * Shared by lookupResource, getSchedulerType, getInactiveSchedulerNodes and genXmlConf; each
	 * creates it if still null.
	 */
	private YarnResourceMgr yarnResourceMgr;

	public YarnResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
		super(serviceType, serviceName, description, configs);
		// The two resource types used by the permissions granted in initiate.
		permResourceTypes = Lists.newArrayList(
				"GLOBAL",
				"QUEUE");
	}

	@Override
	public boolean connectionTest() throws GuardianException {
		return false;
	}

	@Override
	public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
		if (yarnResourceMgr == null) {
			yarnResourceMgr = new YarnResourceMgr(configs, serviceName);
		}

		return yarnResourceMgr.getYarnResources(context);
	}

	@Override
	protected void initiate() throws GuardianException {
		// Null when no super user can be derived; in that case the registrant is used instead
		// further down.
		final String yarnUser = getSuperUser(configs, HADOOP_SECURITY_AUTHENTICATION, YARN_KERBEROS_PRINCIPAL);
		String serviceRegistrant = getServiceRegistrant();

		String yarnSuperuser;
		if (yarnUser != null) {
			// Lower-cased before comparison, so a derived "YARN" matches registrant "yarn".
			yarnSuperuser = yarnUser.toLowerCase();
			if (serviceRegistrant != null && !yarnSuperuser.equals(serviceRegistrant)) {
				// A registrant other than the super user must be whitelisted; otherwise 56024
				// aborts initiate before any grant or quota is written.
				if (!isRegistrantInWhiteList(serviceRegistrant)) {
					throw new GuardianException(56024, serviceName, serviceType,yarnSuperuser,serviceRegistrant);
				}
			}
		}else {
			yarnSuperuser = serviceRegistrant;
		}

		// Same value YarnResourceMgr uses as its component, so the quotas seeded here are the ones
		// it later reads.
		final String yarnOu = serviceName;
		PermManager permManager = PermManager.getInstance();
		PermissionVo accessPermission = new PermissionVo(serviceName, "GLOBAL","ACCESS");
		EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
		// Every grant and quota call in initiate passes a null session.
		permManager.grant(null, accessPermEntity);

		PermissionVo adminPermission = new PermissionVo(serviceName,"GLOBAL", "ADMIN");
		EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("admin", adminPermission);
		permManager.grant(null, adminPermEntity);

		// Grant submit on queue root.default to the public role
		PermissionVo submitPermission = new PermissionVo(serviceName, Arrays.asList("QUEUE", "root","default"), "SUBMIT");
		EntityPermissionVo submitPermissionEntity = EntityPermissionVo.RolePerm("public", submitPermission);
		permManager.grant(null, submitPermissionEntity);

		// Only a non-empty super user, or the registrant standing in for it, is registered and
		// given GLOBAL ADMIN.
		if (StringUtils.isNotEmpty(yarnSuperuser)) {
			ResourceServiceManager.addServiceSuperuser(yarnSuperuser, "YARN", yarnOu);
			EntityPermissionVo adminPermissionEntity = EntityPermissionVo.UserPerm(yarnSuperuser, adminPermission);
			permManager.grant(null, adminPermissionEntity);
		}

		// Initialize guardian properties
		QuotaManager quotaManager = QuotaManager.getInstance();
		QuotaVo yarnSiteQuota = new QuotaVo(yarnOu, Collections.singletonList("YARN_SITE_SCHEDULER_CONF"));
		// Each property set is seeded only when readQuota returns null, so running initiate again
		// keeps existing values.
		if (quotaManager.readQuota(null, yarnSiteQuota) == null) {
			LOG.info("Initialize default yarn scheduler configuration");
			yarnSiteQuota.setProperties(YarnSiteSchedulerProps.DEFAULT_SCHEDULER_PROPERTIES);
			quotaManager.addQuota(null, yarnSiteQuota);
		}

		QuotaVo yarnSiteFairQuota = new QuotaVo(yarnOu, Collections.singletonList("YARN_SITE_FAIR_SCHEDULER_CONF"));
		if (quotaManager.readQuota(null, yarnSiteFairQuota) == null) {
			LOG.info("Initialize default yarn fair scheduler configuration");
			yarnSiteFairQuota.setProperties(YarnSiteSchedulerProps.DEFAULT_FAIR_SCHEDULER_PROPERTIES);
			quotaManager.addQuota(null, yarnSiteFairQuota);
		}

		List<QuotaVo> quotaVos = quotaManager.findQuota(null, new QuotaFilterParams.Builder()
				.component(yarnOu)
				.dataSource(Collections.singletonList("CAPACITY_SCHEDULER"))
				.build());
		// Default queues are seeded only when no quota at all exists for the data source, which
		// covers both null and empty results.
		if (quotaVos == null || quotaVos.isEmpty()) {
			initCapacityScheduler(yarnOu);
		}

		quotaVos = quotaManager.findQuota(null, new QuotaFilterParams.Builder()
				.component(yarnOu)
				.dataSource(Collections.singletonList("FAIR_SCHEDULER"))
				.build());
		if (quotaVos == null || quotaVos.isEmpty()) {
			initFairScheduler(yarnOu);
		}
	}

	private void initCapacityScheduler(String yarnOu) throws GuardianException {
		QuotaManager quotaManager = QuotaManager.getInstance();

		// The container entry holds the scheduler-wide properties; the queue nodes root and
		// root.default follow it.
		QuotaVo containerVo = new QuotaVo(yarnOu, "CAPACITY_SCHEDULER");
		YarnCSContainerProps containerProps = new YarnCSContainerProps();
		containerVo.setProperties(PropUtils.props2StringMap(containerProps));
		quotaManager.addQuota(null, containerVo);

		QuotaVo yarnQuotaVo = new QuotaVo(yarnOu, Arrays.asList("CAPACITY_SCHEDULER", "root"));
		YarnCapacityQuotaProps props = new YarnCapacityQuotaProps();
		yarnQuotaVo.setProperties(PropUtils.props2Map(props));
		quotaManager.addQuota(null, yarnQuotaVo);

		yarnQuotaVo = new QuotaVo(yarnOu,
				Arrays.asList("CAPACITY_SCHEDULER", "root", "default"));
		props = new YarnCapacityQuotaProps();
		yarnQuotaVo.setProperties(PropUtils.props2Map(props));
		quotaManager.addQuota(null, yarnQuotaVo);
	}

	private void initFairScheduler(String yarnOu) throws GuardianException {
		QuotaManager quotaManager = QuotaManager.getInstance();

		// Mirrors initCapacityScheduler with the fair scheduler property classes and data source.
		QuotaVo containerVo = new QuotaVo(yarnOu, "FAIR_SCHEDULER");
		YarnFairContainerProps cProps = new YarnFairContainerProps();
		containerVo.setProperties(PropUtils.props2StringMap(cProps));
		quotaManager.addQuota(null, containerVo);

		QuotaVo yarnQuotaVo = new QuotaVo(yarnOu, Arrays.asList("FAIR_SCHEDULER",
				"root"));
		YarnFairQuotaProps props = new YarnFairQuotaProps();
		yarnQuotaVo.setProperties(PropUtils.props2Map(props));
		quotaManager.addQuota(null, yarnQuotaVo);

		yarnQuotaVo = new QuotaVo(yarnOu,
				Arrays.asList("FAIR_SCHEDULER", "root",
						"default"));
		props = new YarnFairQuotaProps();
		yarnQuotaVo.setProperties(PropUtils.props2Map(props));
		quotaManager.addQuota(null, yarnQuotaVo);
	}

	public void refreshQueue(Session session) throws GuardianException {
		// A null session runs the refresh as the YARN super user; otherwise it runs as the
		// session's user id.
		String proxyUser = session == null ? getSuperUser(configs) : session.getUserId();
		final YarnConfiguration conf = new YarnConfiguration();
		// Service configs are copied over YarnConfiguration defaults, so the ResourceManager
		// address and security settings come from the service.
		if (configs != null) {
			for (Map.Entry<String, String> entry : configs.entrySet()) {
				conf.set(entry.getKey(), entry.getValue());
			}
		}

		// The admin RPC below runs inside doAs with the identity returned by this login.
		UserGroupInformation ugi = KerberosUtils.login(proxyUser, configs, new GuardianConfiguration());
		try {
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					RecordFactory recordFactory = RecordFactoryProvider.getRecordFactory(null);
					final ResourceManagerAdministrationProtocol adminProtocol =
							ClientRMProxy.createRMProxy(conf, ResourceManagerAdministrationProtocol.class);
					RefreshQueuesRequest request =
							recordFactory.newRecordInstance(RefreshQueuesRequest.class);
					try {
						adminProtocol.refreshQueues(request);
					} finally {
						// Stopping the proxy in finally closes the RPC connection even when
						// refreshQueues throws.
						RPC.stopProxy(adminProtocol);
					}
					return null;
				}
			});
		} catch (IOException | InterruptedException e) {
			throw new GuardianException(56021, e);
		} catch (UndeclaredThrowableException e) {
			throw new GuardianException(56021, e.getCause());
		}
	}

	public ResourceEntry getSchedulerType(Session session) throws GuardianException {
		if (yarnResourceMgr == null) {
			yarnResourceMgr = new YarnResourceMgr(configs, serviceName);
		}

		return yarnResourceMgr.getSchedulerType(session);
	}

	public List<ResourceEntry> getInactiveSchedulerNodes(Session session) throws GuardianException {
		if (yarnResourceMgr == null) {
			yarnResourceMgr = new YarnResourceMgr(configs, serviceName);
		}

		return yarnResourceMgr.getInactiveQueues(session);
	}

	public String genXmlConf(Session session, String name) throws GuardianException {
		if (yarnResourceMgr == null) {
			yarnResourceMgr = new YarnResourceMgr(configs, serviceName);
		}

		return yarnResourceMgr.genXmlConf(session, name);
	}

	/**
	 * Derives the super user from the same two keys initiate uses.
	 */
	private String getSuperUser(Map<String, String> configs) {
		return getSuperUser(configs, HADOOP_SECURITY_AUTHENTICATION, YARN_KERBEROS_PRINCIPAL);
	}

}
