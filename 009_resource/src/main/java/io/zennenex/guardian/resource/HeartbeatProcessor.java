/*
 * Tracks service liveness from client heartbeats. `acceptHeartbeat` checks that the service is
 * registered and queues an ONLINE record. A single daemon consumer thread drains that queue into
 * the service DAO. A scheduled daemon thread marks services OFFLINE when heartbeats stop, then
 * deletes services that have stayed offline too long. All of this is set up once, inside the
 * singleton's constructor, and only when the enabled flag is on.
 */
package io.zennenex.guardian.resource;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatProcessor.class);

    /**
     * These three fields stay null when the processor is disabled. Every use of them must
     * therefore sit behind the `heartbeatProcessorEnabled` check.
     */
    private IServiceDao serviceDao;
    private ResourceServiceManager resourceServiceManager;
    /**
     * Unbounded queue. `acceptHeartbeat` never blocks when adding, and the single consumer applies
     * the updates in arrival order.
     */
    private LinkedBlockingQueue<ServiceVo> heartbeatQueue;

    private boolean heartbeatProcessorEnabled;
    /**
     * Both thresholds are in milliseconds, matching the `TimeUnit` passed to the scheduler.
     */
    private long offlineThreshold;
    private long evictThreshold;

    private static HeartbeatProcessor instance;

    private HeartbeatProcessor() throws GuardianException {
        GuardianConfiguration conf = new GuardianConfiguration();

        this.heartbeatProcessorEnabled = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_HEARTBEAT_PROCESSOR_ENABLED.varname,
                GuardianVars.GUARDIAN_SERVER_HEARTBEAT_PROCESSOR_ENABLED.defaultBoolVal);
        LOG.info("Server side heartbeat processor enabled: {}", heartbeatProcessorEnabled);
        if (heartbeatProcessorEnabled) {
            this.offlineThreshold = conf.getLong(GuardianVars.GUARDIAN_SERVER_SERVICE_OFFLINE_THRESHOLD.varname,
                    GuardianVars.GUARDIAN_SERVER_SERVICE_OFFLINE_THRESHOLD.defaultLongVal);
            this.evictThreshold = conf.getLong(GuardianVars.GUARDIAN_SERVER_OFFLINE_SERVICE_EVICT_THRESHOLD.varname,
                    GuardianVars.GUARDIAN_SERVER_OFFLINE_SERVICE_EVICT_THRESHOLD.defaultLongVal);

            this.serviceDao = GuardianDaoFactory.getServiceDao();
            this.resourceServiceManager = ResourceServiceManager.getInstance();
            this.heartbeatQueue = new LinkedBlockingQueue<>();

            LOG.info("Start heartbeat queue consumer thread");
            ExecutorService threadPool = Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setDaemon(true).build());
            // Runs forever on a daemon thread. `take` inside `bringOnline` blocks while the queue
            // is empty, and any failure is logged so the loop goes on to the next record.
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        bringOnline();
                    }
                }
            });

            LOG.info("Start service status track thread, offline threshold: [{}], evict threshold: [{}]",
                    offlineThreshold, evictThreshold);
            ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder().setDaemon(true).build());
            // The first run and each later period both equal the offline threshold. With 60000 ms,
            // the check fires every minute. Within each run, marking offline happens before
            // eviction.
            scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    bringOffline();
                    evictOffline();
                }
            }, offlineThreshold, offlineThreshold, TimeUnit.MILLISECONDS);
        } else {
            LOG.info("Server side heartbeat processor is not enabled. Heartbeats from client side will be ignored");
        }
    }

    /**
     * Synchronized, so concurrent first calls build only one instance and start the background
     * threads only once.
     */
    public static synchronized HeartbeatProcessor getInstance() throws GuardianException {
        if (instance == null) {
            instance = new HeartbeatProcessor();
        }
        return instance;
    }

    public void acceptHeartbeat(String serviceName) throws GuardianException {
        // This check must come first. When the processor is disabled, the DAO and manager fields
        // were never set.
        if (!heartbeatProcessorEnabled) {
            LOG.debug("Server side heartbeat processor is not enabled, dispose heartbeat from {}", serviceName);
            return;
        }

        // The service is looked up in the service cache first, then in the database.
        // If found, its status is refreshed.
        boolean serviceExists = resourceServiceManager.serviceStore.getIfPresent(serviceName) != null ||
                serviceDao.exists(serviceName);
        if (serviceExists) {
            LOG.info("Heartbeat received from {}", serviceName);
            ServiceVo service = new ServiceVo();
            service.setServiceName(serviceName);
            service.setServiceStatus(ServiceVo.ServiceStatus.ONLINE);
            service.setLastHeartbeatTimestamp(System.currentTimeMillis());
            // Zero clears any earlier offline time, so a service that beats again stops counting
            // toward eviction.
            service.setOfflineTimestamp(0L);
            heartbeatQueue.add(service);
        }
        // The service is not registered, so the heartbeat is rejected with an exception to the client.
        else {
            LOG.warn("False heartbeat received from unregistered service [{}], dispose it", serviceName);
            // Code 80000 reaches the client, telling it that the name is not registered.
            throw new GuardianException(80000, String.format("Unregistered service [%s]", serviceName));
        }
    }

    /**
     * Handles one queued record per call. The endless loop in the constructor supplies the
     * repetition.
     */
    private void bringOnline() {
        try {
            ServiceVo serviceVo = heartbeatQueue.take();
            LOG.info("Bring service [{}] online", serviceVo.getServiceName());
            serviceDao.updateService(serviceVo);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while taking from heartbeat queue");
            LOG.debug("Cause: ", e);
        } catch (GuardianException e) {
            LOG.error("Failed to bring service online", e);
        }
    }

    private void bringOffline() {
        // With a 60000 ms threshold and a current time of 1,000,000, the base is 940,000.
        // Heartbeats older than that count as missed.
        long offlineBase = System.currentTimeMillis() - offlineThreshold;
        int offlineNum = serviceDao.markServiceAsOffline(offlineBase, offlineThreshold);
        LOG.info("Mark {} service(s) as OFFLINE with heartbeat not received since {}", offlineNum, offlineBase);
    }

    private void evictOffline() {
        // Same arithmetic with the evict threshold, applied to services that went offline before
        // the base.
        long evictBase = System.currentTimeMillis() - evictThreshold;
        int deleteNum = serviceDao.deleteOfflineService(evictBase);
        LOG.info("Delete {} service(s) staying OFFLINE since {}", deleteNum, evictBase);
    }
}
