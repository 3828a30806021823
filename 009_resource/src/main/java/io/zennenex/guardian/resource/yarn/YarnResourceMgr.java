/*
 * Lists YARN scheduler queues and builds scheduler configuration XML from the quotas stored for
 * one component. The scheduler type comes first from the ResourceManager scheduler REST endpoint
 * and, failing that, from the scheduler class in configs. That type picks which quota data source
 * (CAPACITY_SCHEDULER or FAIR_SCHEDULER) is read from QuotaManager and turned into a tree, then
 * into queue entries. The REST call sends a CAS proxy ticket, an OAuth2 bearer token or no
 * credentials, depending on the session class. Inactive queues are the stored queues set against
 * the queues the live scheduler reports.
 */
package io.zennenex.guardian.resource.yarn;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.core.entity.CasSession;
import io.zennenex.guardian.core.entity.OAuth2Session;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.plugins.common.utils.TreeNode;
import io.zennenex.guardian.resource.QuotaTreeUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.apache.hadoop.conf.Configuration;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnResourceMgr {

	private static final Logger LOG = LoggerFactory.getLogger(YarnResourceMgr.class);

	/**
	 * Matched case-insensitively against the lookup resource name, so "Queue" and "QUEUE" also
	 * select queue lookup.
	 */
	private static final String QUEUE = "queue";

	/**
	 * Scheduler REST path, appended to the webapp address by getSchedulerType and getActiveQueues.
	 */
	private static final String YARN_LIST_API_ENDPOINT = "/ws/v1/cluster/scheduler";

	private static final String YARN_RESOURCEMANAGER_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";

	/**
	 * Hadoop/YARN properties of the owning service, read for the webapp address and the scheduler
	 * class.
	 */
	private Map<String, String> configs;

	/**
	 * Used as the quota component in every QuotaManager read and search made here.
	 */
	private String component;

	public YarnResourceMgr(Map<String, String> configs, String component) {
		this.configs = configs;
		this.component = component;
	}

	/**
	 * Only a "queue" resource name yields entries, filtered by the user input as a full-name
	 * prefix; any other or empty name returns an empty list without touching QuotaManager or the
	 * ResourceManager.
	 */
	public List<ResourceEntry> getYarnResources(ResourceLookupContext context) throws GuardianException {
		String userInput = context.getUserInput();
		String resource = context.getResourceName();
		context.getResources();
		context.getUser();
		Session session = context.getSession();
		List<ResourceEntry> result = new ArrayList<>();

		if (StringUtils.isNotEmpty(resource) && resource.equalsIgnoreCase(QUEUE)) {
			TreeNode<QuotaVo> quotaTree = getSchedulerQuotaTree(session);
			result = getQueueList(quotaTree, userInput);
		}

		return result;
	}

	/**
	 * The live REST response wins; the scheduler class property is used only when the address is
	 * missing or the request gives no body. If neither source is recognised, an entry with empty
	 * names is returned, which getSchedulerQuotaTree logs as unexpected.
	 */
	public ResourceEntry getSchedulerType(Session session) throws GuardianException {
		String address = configs.get(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
		String prefix = "http://";
		String stringResponse = null;

		if (StringUtils.isNotEmpty(address)) {
			String url = prefix + address + YARN_LIST_API_ENDPOINT;
			stringResponse = requestSchedulerInfo(url, session);
		} else {
			LOG.warn("Cannot obtain yarn resourcemanager webapp address");
		}

		if (StringUtils.isNotEmpty(stringResponse)) {
			YarnSchedulerXmlParser parser = new YarnSchedulerXmlParser(stringResponse);
			return parser.getSchedulerType();
		} else {
			LOG.info("Get scheduler type from yarn configuration");
			String scheduler_class = configs.get("yarn.resourcemanager.scheduler.class");
			if (StringUtils.isNotEmpty(scheduler_class)) {
				// Only these two exact class names are recognised; any other value falls through
				// to the empty entry.
				if (scheduler_class.equals("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler")) {
					return new ResourceEntry("capacityScheduler", "capacityScheduler", ResourceEntry.Type.SCHEDULER_TYPE);
				} else if (scheduler_class.equals("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler")) {
					return new ResourceEntry("fairScheduler", "fairScheduler", ResourceEntry.Type.SCHEDULER_TYPE);
				}
			}
		}

		return new ResourceEntry("", "", ResourceEntry.Type.SCHEDULER_TYPE);
	}

	/**
	 * Stored queues are taken unfiltered and handed with the live queue list to
	 * ResourceEntry.difference. When the ResourceManager cannot be reached, the live list is
	 * empty.
	 */
	public List<ResourceEntry> getInactiveQueues(Session session) throws GuardianException {
		TreeNode<QuotaVo> quotaTree = getSchedulerQuotaTree(session);
		List<ResourceEntry> queues = getQueueList(quotaTree, "");
		List<ResourceEntry> activeQueues = getActiveQueues(session);
		return ResourceEntry.difference(queues, activeQueues);
	}

	/**
	 * The file name selects the source: yarn-site.xml merges two stored property sets, and the
	 * scheduler files use every quota of their data source. Any other name throws 56028.
	 */
	public String genXmlConf(Session session, String name) throws GuardianException {
		QuotaManager quotaManager = QuotaManager.getInstance();

		switch (name) {
			case "yarn-site.xml":
				// Passing false skips Hadoop's default resources, so the written XML holds only
				// properties set on this object.
				Configuration configuration = new Configuration(false);
				QuotaVo yarnSiteQuota = quotaManager.readQuota(session,
						new QuotaVo(component, Collections.singletonList("YARN_SITE_SCHEDULER_CONF")));
				QuotaVo yarnSiteFairQuota = quotaManager.readQuota(session,
						new QuotaVo(component, Collections.singletonList("YARN_SITE_FAIR_SCHEDULER_CONF")));
				YarnSiteProvider.overrideSchedulerConf(configuration, yarnSiteQuota, yarnSiteFairQuota);
				try {
					return YarnSiteProvider.writeXml(configuration);
				} catch (IOException e) {
					throw new GuardianException(56028, e);
				}
			case "fair-scheduler.xml":
				List<QuotaVo> fairQuotas = quotaManager.findQuota(session, new QuotaFilterParams.Builder()
						.component(component)
						.dataSource(Collections.singletonList("FAIR_SCHEDULER"))
						.build());
				return YarnQueueProvider.genFSXml(fairQuotas);
			case "capacity-scheduler.xml":
				List<QuotaVo> capQuotas = quotaManager.findQuota(session, new QuotaFilterParams.Builder()
						.component(component)
						.dataSource(Collections.singletonList("CAPACITY_SCHEDULER"))
						.build());
				return YarnQueueProvider.genCSXml(capQuotas);
			default:
				throw new GuardianException(56028, String.format("Invalid conf file [%s]", name));
		}
	}

	/**
	 * Returns the body only for HTTP 200 and null in every other case. Exceptions are logged and
	 * swallowed, so callers see only null. The client is destroyed in finally whether or not a
	 * request was sent.
	 */
	public static String requestSchedulerInfo(String url, Session session) {
			String responseString = null;
			Client client = null;
			try {
			client = Client.create();
			WebResource webResource = client.resource(url);
			ClientResponse response = null;

			if (session instanceof CasSession) {
			CasSession casSession = (CasSession) session;
			if (casSession.getPrincipal() instanceof AttributePrincipal) {
			AttributePrincipal principal = (AttributePrincipal) casSession.getPrincipal();
			// The ticket is requested for the URL before the ticket parameter is added. An empty
			// ticket means no request is sent, so the method returns null.
			String proxyTicket = principal.getProxyTicketFor(url);
			if (StringUtils.isNotEmpty(proxyTicket)) {
			LOG.info("Connecting to Yarn REST API by CAS proxy ticket");
			// Set CAS proxy ticket
			url = url.contains("?") ? url.concat("&") : url.concat("?");
			url = url.concat("ticket=" + proxyTicket);
			// The resource was built from the URL without the ticket, so it is re-pointed at the
			// new URI.
			webResource = webResource.uri(new URI(url));
			response = webResource.accept("application/xml").get(ClientResponse.class);
			} else {
			LOG.warn("Cannot request a CAS proxy ticket");
			}
			} else {
			LOG.warn("No CAS AttributePrincipal found in the CAS session");
			}
			} else if (session instanceof OAuth2Session) {
			String accessToken = ((OAuth2Session) session).getAccessToken();
			if (StringUtils.isNotEmpty(accessToken)) {
			LOG.info("Connecting to Yarn REST API by OAuth2 access token");
			// Set access token into authorization header
			response = webResource.header("Authorization", "Bearer " + accessToken).accept("application/xml")
			.get(ClientResponse.class);
			} else {
			LOG.warn("No access token found in OAuth2 session");
			}
			} else {
			// Connect to Yarn resource manager webapp with no security context
			response = webResource.accept("application/xml").get(ClientResponse.class);
			}

			if (response != null && response.getStatus() == 200) {
			// Only get response body when the response is not null and the status code equals to 200
			responseString = response.getEntity(String.class);
			} else {
			if (response == null) {
			LOG.warn("No response return from Yarn resource manager");
			} else {
			LOG.warn("Unexpected HTTP status code: [{}] from Yarn resource manager", response.getStatus());
			// Closing the unread non-200 response releases its connection; the 200 path consumes
			// the body through getEntity instead.
			response.close();
			}
			}
			} catch (Exception e) {
			LOG.warn("Exception occurred when requesting scheduler info", e);
			} finally {
			if (client != null) {
			client.destroy();
			}
			}
			return responseString;
			}


	/**
	 * Parses queues from the same scheduler endpoint as getSchedulerType, returning an empty list
	 * when the address is missing or the request fails.
	 */
	private List<ResourceEntry> getActiveQueues(Session session) throws GuardianException {
		String address = configs.get(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
		String prefix = "http://";
		String stringResponse = null;

		if (StringUtils.isNotEmpty(address)) {
			String url = prefix + address + YARN_LIST_API_ENDPOINT;
			stringResponse = requestSchedulerInfo(url, session);
		} else {
			LOG.warn("Cannot obtain yarn resourcemanager webapp address");
		}

		List<ResourceEntry> result = new ArrayList<>();

		if (StringUtils.isNotEmpty(stringResponse)) {
			YarnSchedulerXmlParser parser = new YarnSchedulerXmlParser(stringResponse);
			result = parser.getQueues();
		}

		return result;
	}

	/**
	 * Flattens the quota tree into QUEUE entries. A non-empty match keeps only entries whose full
	 * name starts with it, case-sensitively; null or empty keeps all.
	 */
	private List<ResourceEntry> getQueueList(TreeNode<QuotaVo> quotaTree, String queueNameMatching)throws GuardianException{
		List<ResourceEntry> queues = new ArrayList<>();
		QuotaTreeUtils.getAllQuotas(quotaTree, queues, ResourceEntry.Type.QUEUE);
		// List.remove drops at most one entry equal to an empty-named QUEUE entry, by
		// ResourceEntry equality.
		queues.remove(new ResourceEntry("", "", ResourceEntry.Type.QUEUE));

		if (StringUtils.isNotEmpty(queueNameMatching)) {
			queues.removeIf(queue -> !queue.getFullName().startsWith(queueNameMatching));
		}
		return queues;
	}

	/**
	 * Each call repeats the scheduler-type lookup, including its REST request. An unrecognised
	 * type searches the empty data source name.
	 */
	private TreeNode<QuotaVo> getSchedulerQuotaTree(Session session)
			throws GuardianException {
		ResourceEntry schedulerType = getSchedulerType(session);
		String type;
		if (StringUtils.equals(schedulerType.getFullName(), "capacityScheduler")) {
			type = "CAPACITY_SCHEDULER";
		} else if (StringUtils.equals(schedulerType.getFullName(), "fairScheduler")) {
			type = "FAIR_SCHEDULER";
		} else {
			LOG.warn("Unexpected scheduler type: " + schedulerType);
			type = "";
		}

		QuotaManager quotaManager = QuotaManager.getInstance();
		QuotaFilterParams filter = new QuotaFilterParams.Builder()
				.component(component)
				.dataSource(Collections.singletonList(type))
				.build();

		List<QuotaVo> quotas = quotaManager.findQuota(session, filter);
		return QuotaTreeUtils.fetchTree(quotas);
	}

}
