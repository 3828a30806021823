/*
 * Loads the Guardian settings into Spring's environment as soon as the environment is prepared,
 * before the application context is created. From there, beans can resolve the GuardianVars keys,
 * and AppPreparedEventListener reads them through the environment later in startup.
 */
package io.zennenex.guardian.server.boot.applistener;

import io.zennenex.guardian.common.conf.GuardianConfiguration;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

public class AppEnvPreparedEventListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(AppEnvPreparedEventListener.class);
  
  @Override
  public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
    ConfigurableEnvironment environment = event.getEnvironment();
    
    GuardianConfiguration guardianConfiguration = new GuardianConfiguration();
    Properties guardianProperties = guardianConfiguration.getProps();
    // addFirst gives this source the highest precedence, so a key set here overrides the same key
    // from application properties, system properties or environment variables.
    environment.getPropertySources().addFirst(
        new PropertiesPropertySource("GuardianConfiguration", guardianProperties));
    
    LOG.info("GuardianConfiguration loaded from guardian-site.xml");
  }
  
}
