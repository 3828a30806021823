package io.zennenex.guardian.client.cache;

import com.sun.istack.Nullable;

import io.zennenex.guardian.client.cache.metrics.MetricsProvider;
import io.zennenex.guardian.com.google.common.cache.Cache;
import io.zennenex.guardian.com.google.common.cache.ForwardingCache;

import java.util.Map;

/**
 * Statistical Cache.
 *
 * @param <K> key type
 * @param <V> value type
 */
public final class StatisticalCache<K, V> extends ForwardingCache.SimpleForwardingCache<K, V>
    implements MetricsProvider {

  private CacheStatistics cacheStatistics;

  public StatisticalCache(Cache<K, V> cache) {
    super(cache);
    this.cacheStatistics = new CacheStatistics();
  }

  /**
   * getIfPresent, add a miss if the value is missing, otherwise add a hit.
   *
   * @param key key to look up
   * @return cached value or null
   */
  @Nullable
  @Override
  public V getIfPresent(Object key) {
    // A null from the delegate counts as a miss; any other value counts as a hit.
    V value = delegate().getIfPresent(key);
    if (value == null) {
      this.cacheStatistics.addMiss();
    } else {
      this.cacheStatistics.addHit();
    }
    return value;
  }

  /**
   * put value, add load number.
   *
   * @param key key
   * @param value value
   */
  @Override
  public void put(K key, V value) {
    // Every put counts as a load. Other Cache methods forward to the delegate without updating the
    // statistics.
    delegate().put(key, value);
    this.cacheStatistics.addLoad();
  }

  @Override
  public void invalidateAll() {
    delegate().invalidateAll();
    // Counters are reset only after the delegate has been emptied.
    this.cacheStatistics.resetCurrent();
  }

  /**
   * Get statistics for Metrics.
   *
   * @return map of metrics
   */
  @Override
  public Map<String, Object> metrics() {
    // Size is read fresh on each call because it changes between reports.
    this.cacheStatistics.setSize(size());
    return this.cacheStatistics.getStatistics();
  }

}
