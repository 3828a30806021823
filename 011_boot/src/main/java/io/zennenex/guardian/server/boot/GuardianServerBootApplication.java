/*
 * Entry point that starts the Spring Boot application. The Redis and Redis-repository
 * auto-configurations are excluded, so Boot creates no Redis connection or repository beans on its
 * own.
 */
package io.zennenex.guardian.server.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;

@SpringBootApplication(exclude = {
    RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class})
public class GuardianServerBootApplication {
  
  public static void main(String[] args) {
    SpringApplication.run(GuardianServerBootApplication.class, args);
  }
}
