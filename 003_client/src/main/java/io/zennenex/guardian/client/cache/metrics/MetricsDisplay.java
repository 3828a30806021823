/*
 * Contract for a display that shows metrics providers registered by name.
 */
package io.zennenex.guardian.client.cache.metrics;

public interface MetricsDisplay {

  public void display();

  public void register(String name, MetricsProvider provider);

  public void remove(String name);
}
