/*
 * Moves HTTP session storage into Redis through Spring Session, and only when the storage-enabled
 * property is exactly "true". Session keys go under a fixed namespace. The inactivity timeout is
 * taken from the servlet session timeout of the server properties. Connections come from the
 * shared provider in the persistence module. A separate task executor, sized from the Redis pool
 * setting, runs the message-listener work.
 */
package io.zennenex.guardian.server.boot.configuration;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.persistence.redis.RedisConnectionFactoryProvider;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.session.data.redis.config.annotation.web.http.RedisHttpSessionConfiguration;
import org.springframework.util.ClassUtils;

@Configuration
@ConditionalOnProperty(name = "guardian.server.redis.http.session.storage.enabled", havingValue = "true")
public class RedisSessionConfiguration extends RedisHttpSessionConfiguration {

    private final Environment env;

    @Autowired
    public RedisSessionConfiguration(Environment env, ServerProperties serverProperties) {
        this.env = env;
        this.setRedisNamespace("gs:session");
        // Duration seconds are narrowed to int, and the Redis session expiry then matches the
        // servlet container's configured timeout.
        this.setMaxInactiveIntervalInSeconds((int) serverProperties.getServlet().getSession().getTimeout().getSeconds());
    }

    /**
     * Declared static, so Spring can create the factory without first instantiating this
     * configuration class and its constructor dependencies.
     */
    @Bean(name = "redisConnectionFactory")
    public static RedisConnectionFactory connectionFactory() {
        return RedisConnectionFactoryProvider.getRedisConnectionFactoryInstance();
    }

    @Bean
    public Executor springSessionRedisTaskExecutor() {
        // Falls back to the GuardianVars default when the property is absent from the environment.
        int poolMaxTotal = env.getProperty(
                GuardianVars.GUARDIAN_SERVER_REDIS_POOL_MAX_TOTAL.varname,
                Integer.class,
                GuardianVars.GUARDIAN_SERVER_REDIS_POOL_MAX_TOTAL.defaultIntVal
        );

        SimpleAsyncTaskExecutor taskExecutor = new SimpleAsyncTaskExecutor(
                ClassUtils.getShortName(RedisMessageListenerContainer.class) + "-");
        // Caps concurrent listener threads at a fifth of the pool total, truncated toward zero: 50
        // gives 10 and 8 gives 1.
        taskExecutor.setConcurrencyLimit((int) (poolMaxTotal * 0.2));

        return taskExecutor;
    }

}
