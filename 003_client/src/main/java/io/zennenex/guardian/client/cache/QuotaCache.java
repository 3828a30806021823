/*
 * Caches quota lookups on the client in two bounded caches, both keyed by a SimpleQuotaVo built
 * only from the quota's data source list. One cache holds fetched QuotaVo results and the other
 * records data sources known to have no quota. Callers read with get or getWhetherExisting and
 * fill with put or putNotExisting. reload, invalidate and invalidateAll always clear both caches
 * together, so a key never stays in one after being dropped from the other. Both caches are
 * wrapped in StatisticalCache and can be registered with the PeriodCacheMetricsDisplay instance
 * for reporting.
 */
package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.client.cache.metrics.MetricsReporter;
import io.zennenex.guardian.client.cache.metrics.PeriodCacheMetricsDisplay;
import io.zennenex.guardian.com.google.common.cache.CacheBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaCache implements GuardianCache, MetricsReporter {
    private static final Logger LOG = LoggerFactory.getLogger(QuotaCache.class);

    private StatisticalCache<SimpleQuotaVo, QuotaVo> cache;
    private StatisticalCache<SimpleQuotaVo, Boolean> existCache;
    private PeriodCacheMetricsDisplay metricsDisplay = PeriodCacheMetricsDisplay.getInstance();
    /**
     * The random UUID gives each QuotaCache instance its own metric names, so two instances
     * registering with the same display do not overwrite each other.
     */
    private final String CACHE_NAME = "QuotaCache-"+ UUID.randomUUID().toString();

    public QuotaCache(GuardianConfiguration conf) {
        long expiredTime = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.defaultLongVal);
        long size = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_SIZE.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_SIZE.defaultLongVal);
        // A positive value turns on expire-after-write in milliseconds; for example, 60000 drops
        // an entry 60 seconds after it was written. Zero or a negative value leaves entries until
        // size eviction or explicit invalidation.
        if (expiredTime > 0) {
            this.cache = new StatisticalCache<>(CacheBuilder.newBuilder().maximumSize(size).
                    expireAfterWrite(expiredTime, TimeUnit.MILLISECONDS).build());
            this.existCache = new StatisticalCache<>(CacheBuilder.newBuilder().maximumSize(size).
                    expireAfterWrite(expiredTime, TimeUnit.MILLISECONDS).build());
        } else {
            this.cache = new StatisticalCache<>(CacheBuilder.newBuilder().maximumSize(size).build());
            this.existCache = new StatisticalCache<>(CacheBuilder.newBuilder().maximumSize(size).build());
        }
    }

    /**
     * Only the data source list forms the key, so any other fields of the argument are ignored;
     * returns null on a miss.
     */
    public QuotaVo get(QuotaVo quotaVo) {
        SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
        return cache.getIfPresent(simpleQuotaVo);
    }

    /**
     * Returns false for a data source recorded as missing and null when nothing is known; this
     * class never stores true.
     */
    public Boolean getWhetherExisting(QuotaVo quotaVo) {
        SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
        return existCache.getIfPresent(simpleQuotaVo);
    }

    public void put(QuotaVo quotaVo) {
        SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
        cache.put(simpleQuotaVo, quotaVo);
    }

    public void putNotExisting(QuotaVo quotaVo) {
        SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(quotaVo.getDataSource());
        existCache.put(simpleQuotaVo, false);
    }

    @Override
    public void reload(String user, Object changedObj, CacheStatus status) {
        // Any other payload type is logged and ignored, leaving both caches untouched.
        if (!(changedObj instanceof SimpleQuotaVo)){
            LOG.error("Error data type loaded for QuotaCache");
            return;
        }
        SimpleQuotaVo quotaVo = (SimpleQuotaVo)changedObj;
        // A null or empty data source list means the change applies to everything, so both caches
        // are emptied.
        if (quotaVo.getDataSource() != null && quotaVo.getDataSource().size() != 0 ) {
            LOG.info("Invalidate quota cache for {}", quotaVo);
            cache.invalidate(quotaVo);
            existCache.invalidate(quotaVo);
        } else {
            LOG.info("Invalidate all quota cache for this component");
            cache.invalidateAll();
            existCache.invalidateAll();
        }
    }

    @Override
    public void invalidate(List<String> dataSource) {
        SimpleQuotaVo simpleQuotaVo = new SimpleQuotaVo(dataSource);
        cache.invalidate(simpleQuotaVo);
        existCache.invalidate(simpleQuotaVo);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
        existCache.invalidateAll();
    }

    @Override
    public String toString() {
        return "QuotaCache";
    }

    /**
     * Registers and removes under the same two names, so stopMetricsReport undoes exactly what
     * startMetricsReport added.
     */
    @Override
    public void startMetricsReport() {
        metricsDisplay.register(CACHE_NAME + ".cache", cache);
        metricsDisplay.register(CACHE_NAME + ".existCache", existCache);
    }

    @Override
    public void stopMetricsReport() {
        metricsDisplay.remove(CACHE_NAME + ".cache");
        metricsDisplay.remove(CACHE_NAME + ".existCache");
    }
}
