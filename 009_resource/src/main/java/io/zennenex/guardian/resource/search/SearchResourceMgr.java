/*
 * Lists search cluster index names for a resource lookup, running each cluster call under a
 * per-user Hadoop login. Logins and transport clients are kept in two Guava caches keyed by user.
 * On a cache miss a client is built from cluster.name, security.enable, transport.type and a
 * bracketed host list in the configs. getSearchResources fetches the login and the client, reads
 * the index names from a cluster health request and filters them by the user's input. A lookup
 * failure clears both cached entries for that user, and destroy invalidates every cached client,
 * which closes each one through the removal listener.
 */
package io.zennenex.guardian.resource.search;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.KerberosUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.plugin.doorkeeper.client.DoorKeeperClientPlugin;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zennenex.org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import zennenex.org.elasticsearch.client.transport.TransportClient;
import zennenex.org.elasticsearch.common.settings.Settings;
import zennenex.org.elasticsearch.common.transport.InetSocketTransportAddress;
import zennenex.org.elasticsearch.transport.client.PreBuiltTransportClient;

public class SearchResourceMgr {
	private static final Logger LOG = LoggerFactory.getLogger(SearchResourceMgr.class);
	/**
	 * At most 30 clients are cached at once; beyond that an entry is evicted, and the removal
	 * listener closes it.
	 */
	private static final long CACHE_SIZE = 30;
	/**
	 * Minutes after creation before a cached client expires and is closed.
	 */
	private static final long CACHE_TIMEOUT = 10;
	private Cache<String, UserGroupInformation> ugiCache;
	private Cache<String, TransportClient> clientCache;
	private GuardianConfiguration guardianConf;
	private Map<String, String> configs;

	public SearchResourceMgr(Map<String, String> configs) {
		// The caller's map is stored, not copied, so the kerberos setting put below is also
		// visible to whoever owns the map.
		this.configs = configs;

		String auth = configs.get("security.enable");

		if (auth != null && auth.equals("true")) {
			this.configs.put("hadoop.security.authentication", "kerberos");
		}

		// Closes a client whenever it leaves the cache, whether by expiry, size eviction or
		// invalidation. A close failure is only logged, so removal still completes.
		RemovalListener<String, TransportClient> removalListener = new RemovalListener<String, TransportClient>() {
			@Override
			public void onRemoval(RemovalNotification<String, TransportClient> notification) {
				try {
					TransportClient client = notification.getValue();
					if (client != null) {
						client.close();
					}
				} catch (Exception e) {
					LOG.warn("Cannot close Search connection for user {}", notification.getKey());
					LOG.debug(e.getMessage(), e);
				}
			}
		};

		// Logins live six hours after creation with no size bound, while clients are capped and
		// expire much sooner, so a client can be rebuilt on top of a login that is still cached.
		ugiCache = CacheBuilder.newBuilder().expireAfterWrite(6, TimeUnit.HOURS).build();
		clientCache = CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).expireAfterWrite(CACHE_TIMEOUT, TimeUnit.MINUTES)
				.removalListener(removalListener).build();

		guardianConf = new GuardianConfiguration();
	}

	public List<ResourceEntry> getSearchResources(ResourceLookupContext context) throws GuardianException {
		String userInput = context.getUserInput();
		String resource = context.getResourceName();
		String user = context.getUser();

		final List<ResourceEntry> resultList = new ArrayList<>();

		// Only the INDEX resource type, in any letter case, is looked up; any other resource name
		// gives an empty list.
		if (StringUtils.isNotEmpty(resource) && resource.equalsIgnoreCase("INDEX")) {
			final UserGroupInformation ugi = getUgi(user);
			final TransportClient client = getSearchClient(user);

			try {
				// The health request runs as the user's login, so the cluster sees that identity;
				// the index names are the keys of the response's per-index map.
				Set<String> indexSet = ugi.doAs(new PrivilegedExceptionAction<Set<String>>() {
					@Override
					public Set<String> run() throws Exception {
						ClusterHealthResponse response = client.admin().cluster().prepareHealth().get();
						return response.getIndices().keySet();
					}
				});

				// keep only the indices matching userInput
				for (String index : indexSet) {
					// An empty or "*" input keeps every index; otherwise a case-insensitive
					// substring test applies, so input "Log" keeps "app-logs" and drops "metrics".
					if (!StringUtils.isEmpty(userInput) && !("*".equals(userInput))
							&& !StringUtils.containsIgnoreCase(index, userInput)) {
						continue;
					}

					ResourceEntry newEntry = new ResourceEntry(index, index, ResourceEntry.Type.INDEX);
					resultList.add(newEntry);
				}

			} catch (IOException | InterruptedException e) {
				LOG.info("Cannot lookup index resource using the cached SEARCH client, clear it.");
				// remove the corresponding ugi before throw exception
				clearCache(user);
				throw new GuardianException(56030, e, new String[]{userInput});
			} catch (UndeclaredThrowableException e) {
				// Exceptions the action could not declare arrive wrapped, so the wrapped cause is
				// reported instead; this path leaves both caches as they are.
				throw new GuardianException(56030, e.getCause(), new String[0]);
			}
		}

		return resultList;
	}

	private UserGroupInformation getUgi(String user) throws GuardianException {
		String guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
				GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
		// An empty user falls back to the server principal from configuration as the cache key,
		// while the login call still receives the original user.
		String ugiName = StringUtils.isEmpty(user) ? guardianUser : user;

		UserGroupInformation ugi = ugiCache.getIfPresent(ugiName);

		if (ugi == null) {
			LOG.info("Cache Miss: create a new ugi for {}", ugiName);
			ugi = KerberosUtils.login(user, configs, guardianConf);
			ugiCache.put(ugiName, ugi);
		}

		return ugi;
	}

	private TransportClient getSearchClient(String user) throws GuardianException {
		// Clients are keyed by the raw user, unlike logins, so an empty user gets its own client
		// entry.
		TransportClient client = clientCache.getIfPresent(user);

		if (client == null) {
			LOG.info("Cache Miss: create a new search client for {}", user);
			UserGroupInformation ugi = getUgi(user);
			// Only these three configuration values reach the client settings.
			final Settings settings = Settings.builder().put("cluster.name", configs.get("cluster.name"))
					.put("security.enable", configs.get("security.enable"))
					.put("transport.type", configs.get("transport.type")).build();
			try {
				client = ugi.doAs(new PrivilegedExceptionAction<TransportClient>() {
					@Override
					public TransportClient run() throws Exception {
						// The client is constructed inside doAs, so its setup runs under the
						// user's login.
						TransportClient preBuiltClient = new PreBuiltTransportClient(settings,
								Collections.singletonList(DoorKeeperClientPlugin.class));

						try {
							String hosts = configs.get("discovery.zen.ping.unicast.hosts");
							// Example: "[a:9300,b:9301]" loses its brackets and splits into
							// "a:9300" and "b:9301", giving host a on port 9300 and host b on port
							// 9301.
							String[] hostList = hosts.substring(1, hosts.length() - 1).split(","); // the value looks like
																								   // [host:port,host:port,...]
							for (String hostport : hostList) {
								String host = hostport.split(":")[0].trim();
								int port = Integer.valueOf(hostport.split(":")[1].trim());

								preBuiltClient.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(host, port)));
							}
						} catch (RuntimeException e) {
							preBuiltClient.close();
							throw e;
						}

						return preBuiltClient;
					}
				});

				// Two threads may both miss and each build a client. Whichever loses the
				// putIfAbsent closes its own client and uses the cached one, so one live client
				// per user is kept.
				TransportClient cached = clientCache.asMap().putIfAbsent(user, client);
				if (cached != null) {
					client.close();
					client = cached;
				}
			} catch (IOException | InterruptedException e) {
				throw new GuardianException(56029, e, new String[0]);
			} catch (UndeclaredThrowableException e) {
				throw new GuardianException(56029, e.getCause(), new String[0]);
			}
		}

		return client;
	}

	/**
	 * Derives its keys the same way getUgi and getSearchClient do, so it removes exactly the
	 * entries that a lookup for this user would read.
	 */
	private void clearCache(String user) {
		String guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
				GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
		String ugiName = StringUtils.isEmpty(user) ? guardianUser : user;
		ugiCache.invalidate(ugiName);
		clientCache.invalidate(user);
	}

	void destroy() {
		// Each invalidated client is closed by the removal listener; cached logins are left in
		// place.
		clientCache.invalidateAll();
	}
}
