package io.zennenex.guardian.persistence.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * Needs the Redis server guardian-site.xml names (127.0.0.1:6379); skipped when none answers there.
 */
class RedisConnectionFactoryProviderTest {

    @Test
    void connectsToTheConfiguredRedis() throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 6379), 1000);
        } catch (Exception e) {
            assumeTrue(false, "no Redis on 127.0.0.1:6379");
        }
        LettuceConnectionFactory factory =
                (LettuceConnectionFactory) RedisConnectionFactoryProvider.getRedisConnectionFactoryInstance();
        factory.afterPropertiesSet();
        try (RedisConnection connection = factory.getConnection()) {
            connection.set("guardian:test".getBytes(), "v".getBytes());
            assertEquals("v", new String(connection.get("guardian:test".getBytes())));
            connection.del("guardian:test".getBytes());
        } finally {
            factory.destroy();
        }
    }
}
