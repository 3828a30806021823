/*
 * Exposes a search cluster as a resource service whose permissions apply to GLOBAL, CLUSTER and
 * INDEX resources. Index lookups are delegated to a SearchResourceMgr, which is built from this
 * service's configs on the first lookup. destroy releases that manager's cached clients. initiate
 * seeds the default grants: global access for the public role, global admin for the admin user and
 * the service registrant, and cluster index creation and monitoring for the hive and hbase users.
 */
package io.zennenex.guardian.resource.search;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.ResourceServiceManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchResourceSvc extends ResourceBaseService {
	private static final Logger LOG = LoggerFactory.getLogger(SearchResourceSvc.class);
	private static final String CLUSTER = "CLUSTER";
	private static final String INDEX = "INDEX";
	private static final String CREATE_INDEX = "CREATE_INDEX";
	private static final String MONITOR = "MONITOR";
	private SearchResourceMgr searchResourceMgr;

	public SearchResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
		super(serviceType, serviceName, description, configs);
		// Resource types on which permissions for this service can be granted.
		permResourceTypes = Lists.newArrayList("GLOBAL", CLUSTER, INDEX);
	}

	@Override
	public boolean connectionTest() throws GuardianException {
		return false;
	}

	@Override
	public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
		// Locking ensures the manager is built only once even when the first lookups race; later
		// calls reuse it together with its caches.
		synchronized (this) {
			if (searchResourceMgr == null) {
				searchResourceMgr = new SearchResourceMgr(configs);
			}
		}

		return searchResourceMgr.getSearchResources(context);
	}

	@Override
	protected void initiate() throws GuardianException {
		// grant access permission to public
		String searchUser = getServiceRegistrant();
		PermManager permManager = PermManager.getInstance();
		PermissionVo accessPermission = new PermissionVo(serviceName, "GLOBAL", "ACCESS");
		EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
		permManager.grant(null, accessPermEntity);

		// grant global admin to the admin user
		PermissionVo adminPermission = new PermissionVo(serviceName, "GLOBAL", "ADMIN");
		EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("admin", adminPermission);
		permManager.grant(null, adminPermEntity);

		// grant cluster create_index and monitor permissions to hive and hbase by default
		PermissionVo createIndexPermission = new PermissionVo(serviceName, CLUSTER, CREATE_INDEX);
		PermissionVo monitorPermission = new PermissionVo(serviceName, CLUSTER, MONITOR);
		permManager.grant(null, EntityPermissionVo.UserPerm("hive", createIndexPermission));
		permManager.grant(null, EntityPermissionVo.UserPerm("hive", monitorPermission));
		permManager.grant(null, EntityPermissionVo.UserPerm("hbase", createIndexPermission));
		permManager.grant(null, EntityPermissionVo.UserPerm("hbase", monitorPermission));

		// Without a registrant, the service gets no superuser and no third admin grant; the grants
		// above are already made either way.
		if (StringUtils.isNotEmpty(searchUser)) {
			// Records the registrant as superuser of this SEARCH service before granting it admin.
			ResourceServiceManager.addServiceSuperuser(searchUser, "SEARCH", serviceName);
			// grant global admin to the service user
			adminPermEntity = EntityPermissionVo.UserPerm(searchUser, adminPermission);
			permManager.grant(null, adminPermEntity);
		} else {
			LOG.warn("Service user is not defined in the configurations, grant permission failed");
		}
	}

	@Override
	protected void destroy() {
		// The manager is null when no lookup ever ran, in which case there are no clients to
		// close.
		if (searchResourceMgr != null) {
			searchResourceMgr.destroy();
		}
	}
}
