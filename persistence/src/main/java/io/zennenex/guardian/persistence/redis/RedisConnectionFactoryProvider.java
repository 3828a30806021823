/*
 * Lazily builds and caches one Lettuce connection factory for the process from the Redis settings
 * in guardian-site.xml. getRedisConnectionFactoryInstance guards the cache, and create, which is
 * package-visible, reads a given configuration and builds the factory. The settings become a
 * pooling client configuration, a node list parsed from the address, and either a cluster or a
 * standalone configuration.
 */
package io.zennenex.guardian.persistence.redis;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.util.StringUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

/**
 * The one Redis connection factory of the server, from guardian-site.xml:
 * guardian.server.redis.mode (standalone, or cluster), guardian.server.redis.address (host:port,
 * for a cluster its nodes separated by commas), guardian.server.redis.password and the pool's
 * guardian.server.redis.pool.max.total and guardian.server.redis.pool.wait.timeout (ms). The
 * factory is not started here: the Spring container that takes it as a bean starts it.
 */
public class RedisConnectionFactoryProvider {

    /**
     * Compared with equalsIgnoreCase, so "CLUSTER" or "Cluster" also select cluster mode.
     */
    static final String CLUSTER = "cluster";

    private static LettuceConnectionFactory instance;

    private RedisConnectionFactoryProvider() {
    }

    /**
     * Synchronized so that concurrent first calls build only one factory. If create throws, the
     * cache stays empty and the next call tries again.
     */
    public static synchronized RedisConnectionFactory getRedisConnectionFactoryInstance() {
        if (instance == null) {
            instance = create(new GuardianConfiguration());
        }
        return instance;
    }

    static LettuceConnectionFactory create(GuardianConfiguration conf) {
        // The mode is trimmed before the comparison, so " cluster " still selects a cluster; any
        // other value, a misspelling included, falls through to standalone.
        String mode = conf.get(GuardianVars.GUARDIAN_SERVER_REDIS_MODE.varname,
                GuardianVars.GUARDIAN_SERVER_REDIS_MODE.defaultVal).trim();
        String address = conf.get(GuardianVars.GUARDIAN_SERVER_REDIS_ADDRESS.varname,
                GuardianVars.GUARDIAN_SERVER_REDIS_ADDRESS.defaultVal);
        String password = conf.get(GuardianVars.GUARDIAN_SERVER_REDIS_PASSWORD.varname,
                GuardianVars.GUARDIAN_SERVER_REDIS_PASSWORD.defaultVal);

        GenericObjectPoolConfig<?> pool = new GenericObjectPoolConfig<>();
        pool.setMaxTotal(conf.getInt(GuardianVars.GUARDIAN_SERVER_REDIS_POOL_MAX_TOTAL.varname,
                GuardianVars.GUARDIAN_SERVER_REDIS_POOL_MAX_TOTAL.defaultIntVal));
        // One duration is both the longest wait for a pooled connection and the command timeout; a
        // setting of 2000 gives 2 s for each.
        Duration waitTimeout = Duration.ofMillis(conf.getLong(GuardianVars.GUARDIAN_SERVER_REDIS_POOL_WAIT_TIMEOUT.varname,
                GuardianVars.GUARDIAN_SERVER_REDIS_POOL_WAIT_TIMEOUT.defaultLongVal));
        pool.setMaxWait(waitTimeout);
        LettuceClientConfiguration client = LettucePoolingClientConfiguration.builder().poolConfig(pool)
                .commandTimeout(waitTimeout).build();

        List<RedisNode> nodes = new ArrayList<>();
        // An address of "h1:7000, h2:7001" splits into two nodes; the trim drops the space after
        // the comma before RedisNode.fromString parses host and port.
        for (String node : address.split(",")) {
            nodes.add(RedisNode.fromString(node.trim()));
        }
        // An empty password yields RedisPassword.none(), so no password is sent.
        RedisPassword redisPassword = StringUtils.isEmpty(password) ? RedisPassword.none() : RedisPassword.of(password);
        if (CLUSTER.equalsIgnoreCase(mode)) {
            RedisClusterConfiguration cluster = new RedisClusterConfiguration();
            cluster.setClusterNodes(nodes);
            cluster.setPassword(redisPassword);
            return new LettuceConnectionFactory(cluster, client);
        }
        // Standalone mode uses only the first parsed node, and any further addresses are ignored.
        RedisStandaloneConfiguration standalone = new RedisStandaloneConfiguration(nodes.get(0).getHost(),
                nodes.get(0).getPort());
        standalone.setPassword(redisPassword);
        return new LettuceConnectionFactory(standalone, client);
    }
}
