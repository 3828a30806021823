/*
 * Contract for an object exposing its current metrics as a name-to-value map.
 */
package io.zennenex.guardian.client.cache.metrics;

import java.util.Map;

public interface MetricsProvider {

  public Map<String, Object> metrics();
}
