/*
 * Keeps thread-safe counters of cache requests, hits, misses and loads in two sets. The current
 * set is zeroed by resetCurrent() for each reporting period, and the accumulated set is never
 * cleared. Every add method bumps both sets together. getStatistics() turns the counters into an
 * ordered map with derived hit and miss rates, plus the last size given to setSize().
 */
package io.zennenex.guardian.client.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request, hit, miss and load counters of a cache.
 */
public class CacheStatistics {

    // cache information in one time period.
    private AtomicLong currentRequestCount = new AtomicLong(0);
    private AtomicLong currentHitCount = new AtomicLong(0);
    private AtomicLong currentMissCount = new AtomicLong(0);
    private AtomicLong currentLoadCount = new AtomicLong(0);

    // cache information from GuardianClient started.
    private AtomicLong accumulatedRequestCount = new AtomicLong(0);
    private AtomicLong accumulatedHitCount = new AtomicLong(0);
    private AtomicLong accumulatedMissCount = new AtomicLong(0);
    private AtomicLong accumulatedLoadCount = new AtomicLong(0);

    // cache size
    private AtomicLong size = new AtomicLong(0);

    /**
     * A hit and a miss each count as one request, so the request count always equals hits plus
     * misses; loads are tracked apart and never add to requests.
     */
    public void addHit() {
        currentRequestCount.incrementAndGet();
        currentHitCount.incrementAndGet();

        accumulatedRequestCount.incrementAndGet();
        accumulatedHitCount.incrementAndGet();
    }

    public void addMiss() {
        currentRequestCount.incrementAndGet();
        currentMissCount.incrementAndGet();

        accumulatedRequestCount.incrementAndGet();
        accumulatedMissCount.incrementAndGet();
    }

    public void addLoad() {
        currentLoadCount.incrementAndGet();
        accumulatedLoadCount.incrementAndGet();
    }

    /**
     * Size is not derived from the counters; it holds whatever value the caller last set.
     */
    public void setSize(long size) {
        this.size.set(size);
    }

    /**
     * Only the current set is cleared; the accumulated counters keep growing.
     */
    public void resetCurrent() {
        currentRequestCount.set(0);
        currentHitCount.set(0);
        currentMissCount.set(0);
        currentLoadCount.set(0);
    }

    /**
     * Each counter is read on its own, so under concurrent updates one map is not an atomic
     * snapshot. The LinkedHashMap keeps the keys in insertion order for display.
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> statistics = new LinkedHashMap<>();

        statistics.put("currentRequestCount", currentRequestCount.get());
        statistics.put("currentHitCount", currentHitCount.get());
        statistics.put("currentMissCount", currentMissCount.get());
        statistics.put("currentLoadCount", currentLoadCount.get());
        // A rate with no requests would be 0.0/0, which is NaN, so "N/A" is stored instead. With 3
        // hits and 1 miss, the hit rate is 3/4 = 0.75 and the miss rate is 0.25.
        statistics.put("currentHitRate", currentRequestCount.get() == 0 ? "N/A" :
                (double) currentHitCount.get() / currentRequestCount.get());
        statistics.put("currentMissRate", currentRequestCount.get() == 0 ? "N/A" :
                (double) currentMissCount.get() / currentRequestCount.get());

        statistics.put("accumulatedRequestCount", accumulatedRequestCount.get());
        statistics.put("accumulatedHitCount", accumulatedHitCount.get());
        statistics.put("accumulatedMissCount", accumulatedMissCount.get());
        statistics.put("accumulatedLoadCount", accumulatedLoadCount.get());
        statistics.put("accumulatedHitRate", accumulatedRequestCount.get() == 0 ? "N/A" :
                (double) accumulatedHitCount.get() / accumulatedRequestCount.get());
        statistics.put("accumulatedMissRate", accumulatedRequestCount.get() == 0 ? "N/A" :
                (double) accumulatedMissCount.get() / accumulatedRequestCount.get());

        statistics.put("cacheSize", size.get());

        return statistics;
    }
}
