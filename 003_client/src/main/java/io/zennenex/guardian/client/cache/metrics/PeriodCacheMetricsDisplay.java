package io.zennenex.guardian.client.cache.metrics;

import io.zennenex.guardian.com.google.common.util.concurrent.ThreadFactoryBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodical cache metrics display. Application can register the Cache metrics to be display.
 * And Cache metrics will be display periodically.
 */
public final class PeriodCacheMetricsDisplay implements MetricsDisplay {
  private static final Logger LOG =
      LoggerFactory.getLogger(PeriodCacheMetricsDisplay.class);

  /**
   * A mapping between metrics provider name and the metrics provider object.
   */
  private ConcurrentHashMap<String, MetricsProvider> providers;

  /**
   * Private constructor.
   * 1. Instantiate GuardianConfiguration to find display period.
   * 2. Instantiate providers.
   * 3. Start a new thread be scheduled to display cache metrics periodically.
   */
  private PeriodCacheMetricsDisplay() {
    // Must be set before scheduling, because the scheduled task reads it.
    this.providers = new ConcurrentHashMap<>();

    GuardianConfiguration configuration = new GuardianConfiguration();
    // The period metrics display, in milliseconds.
    long displayPeriod = configuration.getLong(
        GuardianVars.GUARDIAN_CLIENT_CACHE_METRICS_DISPLAY_PERIOD.varname,
        GuardianVars.GUARDIAN_CLIENT_CACHE_METRICS_DISPLAY_PERIOD.defaultLongVal);
    LOG.info("Start PeriodCacheMetricsDisplay, display period: {} milliseconds", displayPeriod);

    // Daemon thread, so it never keeps the JVM alive. One thread means display runs never overlap.
    ScheduledExecutorService scheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).build());
    // First run comes after one full period. A period of zero or less makes this throw, which
    // fails class initialization. An exception escaping display() stops all later runs.
    scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        display();
      }
    }, displayPeriod, displayPeriod, TimeUnit.MILLISECONDS);
  }

  /**
   * Created eagerly at class load, which starts the scheduler.
   */
  private static PeriodCacheMetricsDisplay instance = new PeriodCacheMetricsDisplay();

  public static PeriodCacheMetricsDisplay getInstance() {
    return instance;
  }

  @Override
  public void register(String name, MetricsProvider metrics) {
    // Registering an existing name replaces the previous provider.
    this.providers.put(name, metrics);
  }

  @Override
  public void remove(String name) {
    this.providers.remove(name);
  }

  /**
   * display all registered providers metrics.
   */
  @Override
  public void display() {
    // Traverse all providers, log their metrics.
    Iterator<Map.Entry<String, MetricsProvider>> entryIterator = this.providers.entrySet().iterator();
    // The iterator is weakly consistent: concurrent register or remove calls never throw here but
    // may not be seen in this pass.
    while (entryIterator.hasNext()) {
      StringBuilder info = new StringBuilder();
      Map.Entry<String, MetricsProvider> provider = entryIterator.next();
      info.append(String.format("Metrics for cache [%s]\n", provider.getKey()));
      // Runs on the scheduler thread, concurrently with cache use.
      Map<String, Object> metrics = provider.getValue().metrics();
      Iterator<Map.Entry<String, Object>> metricsIterator = metrics.entrySet().iterator();
      while (metricsIterator.hasNext()) {
        Map.Entry<String, Object> entry = metricsIterator.next();
        info.append("metric=");
        info.append(entry.getKey());
        info.append(", value=");
        info.append(entry.getValue());
        info.append("\n");
      }
      LOG.info(info.toString());
    }
  }
}
