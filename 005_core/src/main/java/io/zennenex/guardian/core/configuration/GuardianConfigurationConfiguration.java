/*
 * Publishes one GuardianConfiguration, built by its no-argument constructor, as a Spring bean;
 * GuardianCredentials creates its own separate instance rather than using this bean.
 */
package io.zennenex.guardian.core.configuration;

import io.zennenex.guardian.common.conf.GuardianConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Deprecated
@Configuration("guardianCoreGuardianConfigurationConfiguration")
public class GuardianConfigurationConfiguration {

    @Bean
    public GuardianConfiguration guardianConfiguration() {
        return new GuardianConfiguration();
    }
}
