/*
 * Reads topic names from ZooKeeper by listing the children of /brokers/topics, optionally filtered
 * by a name prefix. One ZkClient for the configured connect string is kept in a single-entry
 * cache. The constructor creates that client eagerly, and each read fetches it again, rebuilding
 * it after idle expiry. close invalidates the cache so that the removal listener closes the
 * client. Session and connection timeouts come from configuration and default to 6000 ms each.
 */
package io.zennenex.guardian.resource.kafka;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that retrieves zookeeper entities
 */
class ZkUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ZkUtil.class);

    private static final String BROKER_TOPICS_PATH = "/brokers/topics";

    private static final String ZK_CONNECT_URL = "zookeeper.connect";
    private static final String ZK_SESSION_TIMOUT_MS = "zookeeper.session.timeout.ms";
    private static final int DEFAULT_ZK_SESSION_TIMEOUT_MS = 6000;

    private static final String ZK_CONNECTION_TIMEOUT_MS = "authorizer.zookeeper.connection.timeout.ms";
    private static final int DEFAULT_ZK_CONNECTION_TIMEOUT_MS = 6000;

    private final String zkUrl;
    private final int zkSessionTimeoutMs;
    private final int zkConnectionTimeoutMs;
    private Cache<String, ZkClient> zkClientCache;
    private final Map<String, String> configs;

    ZkUtil(Map<String, String> configs) {
        // The connect string doubles as the cache key; it is read once here and never changes.
        this.zkUrl = configs.get(ZK_CONNECT_URL);

        String zkSessionTimeoutMsConfig = configs.get(ZK_SESSION_TIMOUT_MS);
        String zkConnectionTimeoutMsConfig = configs.get(ZK_CONNECTION_TIMEOUT_MS);

        this.zkSessionTimeoutMs = zkSessionTimeoutMsConfig != null ?
                Integer.parseInt(zkSessionTimeoutMsConfig) : DEFAULT_ZK_SESSION_TIMEOUT_MS;
        this.zkConnectionTimeoutMs = zkConnectionTimeoutMsConfig != null ?
                Integer.parseInt(zkConnectionTimeoutMsConfig) : DEFAULT_ZK_CONNECTION_TIMEOUT_MS;
        this.configs = configs;
        // This is a one-entry cache keyed by zkUrl. The client leaves the cache after ten minutes
        // without access, and close() removes it through invalidateAll. A removed client is closed.
        this.zkClientCache = CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(10, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<String, ZkClient>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, ZkClient> notification) {
                        ZkClient removed = notification.getValue();
                        if (removed != null) {
                            removed.close();
                        }
                    }
                }).build();
        // The client is created and cached up front, so the first lookup normally finds it in the
        // cache without building one.
        this.zkClientCache.put(this.zkUrl, new ZkClient(this.zkUrl, zkSessionTimeoutMs, zkConnectionTimeoutMs));
    }

    List<String> getAllTopics() {
        // A missing topics node yields an empty list instead of an exception, so the manager then
        // returns only the wildcard.
        return getChildrenParentMayNotExist(BROKER_TOPICS_PATH);
    }


    List<String> getTopicsWithPrefix(String prefix) {
        // Fetches every topic and filters locally; there is no server-side prefix query.
        return getResourcesWithPrefix(getAllTopics(), prefix);
    }

    void close() {
        // Invalidation fires the removal listener, which closes the cached client. A later read
        // would then build a new client through the cache-miss path.
        this.zkClientCache.invalidateAll();
    }

    private List<String> getResourcesWithPrefix(List<String> resources, String prefix) {
        List<String> result = new ArrayList<>();
        for (String resource: resources) {
            // Matching is case-sensitive: prefix "Or" matches "Orders" but not "orders".
            if (resource.startsWith(prefix)) {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * Return the child nodes under ZK path,
     * or an empty list if the node does not exist
     */
    private List<String> getChildrenParentMayNotExist(String path) {
        // recreate the client if it is no longer in the cache
        ZkClient zkClient = this.zkClientCache.getIfPresent(zkUrl);
        if (zkClient == null) {
            LOG.info("Cache miss: create a new zk client for {}", zkUrl);
            zkClient = new ZkClient(zkUrl, zkSessionTimeoutMs, zkConnectionTimeoutMs);
            // Two threads can miss at once, and putIfAbsent keeps whichever client was stored
            // first. The losing thread closes its own client, because that client never entered
            // the cache and so would never reach the removal listener.
            ZkClient cached = this.zkClientCache.asMap().putIfAbsent(zkUrl, zkClient);
            if (cached != null) {
                zkClient.close();
                zkClient = cached;
            }
        }
        try {
            return zkClient.getChildren(path);
        } catch (ZkNoNodeException znne) {
            LOG.error("No children found under path {}", path);
            LOG.debug(znne.getMessage(), znne);
            return Collections.emptyList();
        }
    }
}
