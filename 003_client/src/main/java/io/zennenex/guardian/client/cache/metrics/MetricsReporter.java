/*
 * Contract for components that can start and stop publishing their metrics.
 */
package io.zennenex.guardian.client.cache.metrics;

public interface MetricsReporter {

  public void startMetricsReport();

  public void stopMetricsReport();
}
