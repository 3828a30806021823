/*
 * Logs a multi-line text banner, then a readiness message, when Spring Boot publishes
 * ApplicationReadyEvent, the last startup event, after the context is refreshed and runners have
 * been called.
 */
package io.zennenex.guardian.server.boot.applistener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class AppReadyEventListener implements ApplicationListener<ApplicationReadyEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(AppReadyEventListener.class);
  
  /**
   * Kept as one constant so the whole banner goes out in a single log call, with its lines joined
   * by newlines.
   */
  private static final String READY_BANNER =
      "                                     \n"
    + "      ____                 __        \n"
    + "     / __ \\___  ____ _____/ /_  __  \n"
    + "    / /_/ / _ \\/ __ `/ __  / / / /  \n"
    + "   / _, _/  __/ /_/ / /_/ / /_/ /    \n"
    + "  /_/ |_|\\___/\\__,_/\\__,_/\\__, / \n"
    + "                         /____/      \n"; 
  
  @Override
  public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
    //CHECKSTYLE:OFF
    LOG.info(READY_BANNER);
    //CHECKSTYLE:ON
    LOG.info("Guardian server is ready");
  }
  
}
