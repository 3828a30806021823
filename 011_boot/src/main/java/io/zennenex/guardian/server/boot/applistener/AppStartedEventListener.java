/*
 * Handles ApplicationStartedEvent, which is published after the context is refreshed and before
 * runners are called, and takes no action.
 */
package io.zennenex.guardian.server.boot.applistener;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

public class AppStartedEventListener implements ApplicationListener<ApplicationStartedEvent> {
  
  @Override
  public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {

  }

}
