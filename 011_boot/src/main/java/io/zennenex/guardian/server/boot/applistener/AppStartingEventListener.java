/*
 * Runs the database migrations found under classpath:flyway on ApplicationStartingEvent, the
 * earliest startup event, before the environment or any bean exists.
 */
package io.zennenex.guardian.server.boot.applistener;

import io.zennenex.guardian.persistence.flyway.Migrator;

import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;

public class AppStartingEventListener implements ApplicationListener<ApplicationStartingEvent> {
  
  @Override
  public void onApplicationEvent(ApplicationStartingEvent event) {
    Migrator.migrate("classpath:flyway");
  }
  
}
