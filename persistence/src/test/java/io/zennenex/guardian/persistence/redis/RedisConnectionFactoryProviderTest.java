/*
 * Writes, reads back and deletes one key through the Lettuce factory the provider returns.
 */
package io.zennenex.guardian.persistence.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * Needs the Redis server guardian-site.xml names (127.0.0.1:6379), started by hosts/start.sh.
 */
class RedisConnectionFactoryProviderTest {

    @Test
    void connectsToTheConfiguredRedis() throws Exception {
        LettuceConnectionFactory factory =
                (LettuceConnectionFactory) RedisConnectionFactoryProvider.getRedisConnectionFactoryInstance();
        // The factory is initialised before a connection is requested, and destroy in finally
        // shuts it down even when the assertion fails.
        factory.afterPropertiesSet();
        try (RedisConnection connection = factory.getConnection()) {
            connection.set("guardian:test".getBytes(), "v".getBytes());
            assertEquals("v", new String(connection.get("guardian:test".getBytes())));
            // Deleting the key leaves no test data behind in Redis.
            connection.del("guardian:test".getBytes());
        } finally {
            factory.destroy();
        }
    }
}
