/*
 * Registers a single AuthAspect as a Spring bean under the configuration name
 * guardianCoreAspectConfiguration, built with its no-argument constructor.
 */
package io.zennenex.guardian.core.configuration;

import io.zennenex.guardian.core.aspect.authorization.AuthAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("guardianCoreAspectConfiguration")
public class AspectConfiguration {

    @Bean
    public AuthAspect authAspect() {
        return new AuthAspect();
    }
}
