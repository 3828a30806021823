/*
 * Keeps the registered caches in step with the server by polling the component's change list on
 * one daemon thread. start() first makes a synchronous fetch that only records the server's start
 * time and version as a cursor. After that, each run() fetches changes since the cursor and
 * advances it. It then hands permission changes to every CheckAccessCache and quota changes to
 * every QuotaCache, and schedules itself again after the update period. Nothing runs when an
 * expiry time is configured or no component is set.
 */
package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.com.google.common.util.concurrent.ThreadFactoryBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeListVo;
import io.zennenex.guardian.common.model.internal.SimpleQuotaVo;
import io.zennenex.guardian.common.model.internal.UserPermCacheEntryVo;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodCacheUpdater implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodCacheUpdater.class);
    private String component;
    private long period;
    private List<GuardianCache> managedCaches;
    private CacheClient client;
    /**
     * startTime and currentVersion form the cursor sent to the server; a startTime of 0 marks that
     * no baseline has been taken yet.
     */
    private long startTime;
    private long currentVersion;
    private volatile boolean running;
    /**
     * Volatile so that pauseUpdate() and resumeUpdate(), which take no lock, are seen by the
     * scheduler thread.
     */
    private volatile boolean updatePaused;
    /**
     * Set by register() so that fetchAndRefresh() skips work for kinds of cache that are not
     * registered.
     */
    private boolean permCacheExists;
    private boolean quotaCacheExists;
    private long expiredTime;
    private ScheduledExecutorService scheduledExecutor;

    public PeriodCacheUpdater(GuardianConfiguration conf, CacheClient client) {
        this.period = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD.defaultLongVal);
        this.component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
        this.client = client;
        this.managedCaches = new ArrayList<>();
        this.startTime = 0;
        this.currentVersion = 0;
        this.permCacheExists = false;
        this.quotaCacheExists = false;
        this.expiredTime =  conf.getLong(GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_EXPIRED_TIME.defaultLongVal);
    }

    /**
     * The list and flags are written here without locking and read later on the scheduler thread.
     */
    public void register(GuardianCache cache) {
        LOG.info("Register GuardianCache {}", cache);
        managedCaches.add(cache);
        if (cache instanceof CheckAccessCache) {
            permCacheExists = true;
        }
        if (cache instanceof QuotaCache) {
            quotaCacheExists = true;
        }
    }

    public void start() {
        // Expiring caches age entries out themselves, so no updater thread is created. running
        // stays false, and stop() still works because it checks for a null executor.
        if (expiredTime > 0) {
            LOG.info("Guardian client will remove cache after {} ms, rather than update changes " +
                    "from Guardian server", expiredTime);
            return ;
        }
        if (!StringUtils.isEmpty(component)) {
            LOG.info("Staring a PeriodCacheUpdater to update caches of Guardian Client");
            // This baseline fetch runs on the caller's thread and is not wrapped in a try, so a
            // RuntimeException from the client leaves start() before anything is scheduled. If the
            // fetch returns null, the first scheduled run takes the baseline instead.
            fetchAndRefresh();

            running = true;
            updatePaused = false;
            scheduledExecutor = Executors
                    .newSingleThreadScheduledExecutor(
                            new ThreadFactoryBuilder().setDaemon(true).build());
            // Delay 0 makes the first real refresh happen right after the baseline.
            scheduledExecutor.schedule(this, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Unlike the heartbeat reporter, this takes no lock, so a refresh already inside run() may
     * finish after this returns. Later runs skip fetching but keep rescheduling.
     */
    public void pauseUpdate() {
        LOG.info("Pause cache update.");
        updatePaused = true;
    }

    public void resumeUpdate() {
        LOG.info("Resume cache update.");
        updatePaused = false;
    }

    public void stop() {
        LOG.info("Stop a PeriodCacheUpdater");
        running = false;
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }
    }

    @Override
    public void run() {
        if (!running) {
            LOG.info("PeriodCacheUpdater is stopped");
        } else {
            LOG.debug("PeriodCacheUpdater is running.");
            synchronized (this) {
                if (!updatePaused) {
                    try {
                        fetchAndRefresh();
                    } catch (RuntimeException e) {
                        LOG.warn("Failed to update caches of Guardian Client", e);
                    }
                }
            }
            // Timed from the end of this run, so the gap between fetches is the period plus the
            // fetch time.
            scheduledExecutor.schedule(this, period, TimeUnit.MILLISECONDS);
        }
    }

    private void fetchAndRefresh() {
        ChangeListVo changelist = client.getChanges(component, startTime, currentVersion);
        // The cursor is left unchanged, so the next round asks for the same range again.
        if (changelist == null) {
            LOG.warn("Fetch change list failed, skip update cache");
        } else if (startTime == 0){
            // the first time to fetch
            this.startTime = changelist.getStartTime();
            this.currentVersion = changelist.getVersion();
            LOG.info("The first time to fetch change list, just keep the latest change" +
                    " list version: {}", currentVersion);
        } else {
            LOG.info("Fetch change version: {}", changelist.getVersion());
            this.startTime = changelist.getStartTime();
            this.currentVersion = changelist.getVersion();
            if (permCacheExists) {
                refreshPermCache(changelist.getPermChanges());
            }

            if (quotaCacheExists) {
                refreshQuotaCache(changelist.getQuotaChanges());
            }
        }
    }

    /**
     * Refresh Perm Cache in this round.
     * @param permChanges perm changes fetched from guardian server
     */
    private void refreshPermCache(List<UserPermCacheEntryVo> permChanges) {
        if (permChanges == null){
            LOG.debug("Change list is empty");
        } else {
            LOG.debug("Fetch permission changes number: #{}", permChanges.size());
            for (UserPermCacheEntryVo entryVo: permChanges) {
                for (GuardianCache permCache: managedCaches) {
                    if (permCache instanceof CheckAccessCache) {
                        if (entryVo.getUsers() == null || entryVo.getUsers().size() == 0) {
                            permCache.reload(null, entryVo.getPermVo(), entryVo.getStatus());
                        } else {
                            for (String user: entryVo.getUsers()) {
                                permCache.reload(user, entryVo.getPermVo(), entryVo.getStatus());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh Quota Cache in this round.
     * @param quotaChanges quota changes fetched from guardian server
     */
    private void refreshQuotaCache(List<SimpleQuotaVo> quotaChanges) {
        if (quotaChanges == null){
            LOG.debug("Change list is empty");
        } else {
            LOG.debug("Fetch quota changes number: #{}", quotaChanges.size());
            for (SimpleQuotaVo entryVo: quotaChanges) {
                for (GuardianCache quotaCache: managedCaches) {
                    if (quotaCache instanceof QuotaCache) {
                        quotaCache.reload(null, entryVo, CacheStatus.INVALID);
                    }
                }
            }
        }
    }
}
