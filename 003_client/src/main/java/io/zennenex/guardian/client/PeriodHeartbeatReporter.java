/*
 * Sends periodic heartbeats for the configured component on one background daemon thread. start()
 * schedules a first run right away. Each run() sends a heartbeat unless paused, then schedules
 * itself again after the report interval, so the heartbeats form a chain of one-shot tasks. stop()
 * clears the volatile running flag and shuts the executor down, while pauseReport() and
 * resumeReport() only switch sending off and on under the object's lock as the chain keeps
 * ticking.
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.com.google.common.util.concurrent.ThreadFactoryBuilder;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodHeartbeatReporter implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodHeartbeatReporter.class);
    private HeartbeatSender heartbeatSender;
    private ScheduledExecutorService scheduledExecutor;
    private String component;
    /**
     * Delay in milliseconds between the end of one run and the start of the next, read once in the
     * constructor.
     */
    private long reportInterval;
    /**
     * Volatile because start() and stop() write it on the caller's thread while run() reads it on
     * the scheduler thread.
     */
    private volatile boolean running;
    private boolean reportPaused;

    public PeriodHeartbeatReporter(GuardianConfiguration conf, HeartbeatSender heartbeatSender) {
        this.heartbeatSender = heartbeatSender;
        this.component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
        this.reportInterval = conf.getLong(
                GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_INTERVAL.varname,
                GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_INTERVAL.defaultLongVal);
    }

    public void start() {
        // With no component configured, nothing is scheduled and the executor stays null.
        if (StringUtils.isNotEmpty(component)) {
            LOG.info("Starting a PeriodHeartbeatReporter for [{}] to report heartbeat to guardian server, " +
                    "report interval: {} milliseconds", component, reportInterval);
            running = true;
            reportPaused = false;
            scheduledExecutor = Executors
                    .newSingleThreadScheduledExecutor(
                            new ThreadFactoryBuilder().setDaemon(true).build());
            scheduledExecutor.schedule(this, 0, TimeUnit.MILLISECONDS);
        } else {
            LOG.warn("Guardian component is not specified in guardian-site.xml, will not report heartbeat to guardian server");
        }
    }

    public void stop() {
        LOG.info("Stop PeriodHeartbeatReporter for [{}]", component);
        // This clears the flag and shuts the executor down, which drops the pending run and ends
        // the chain.
        running = false;
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }
    }

    @Override
    public void run() {
        if (running) {
            // Holding the lock here means pauseReport() blocks until an in-flight send finishes,
            // so no heartbeat starts after pause returns.
            synchronized (this) {
                if (!reportPaused) {
                    try {
                        heartbeatSender.sendHeartbeat();
                    } catch (RuntimeException e) {
                        LOG.warn("Failed to report heartbeat for [{}]", component, e);
                    }
                }
            }
            // The next run is timed from the end of this one. With a 10000 ms interval and a send
            // taking 2000 ms, heartbeats start about 12 seconds apart.
            scheduledExecutor.schedule(this, reportInterval, TimeUnit.MILLISECONDS);
        } else {
            LOG.info("PeriodHeartbeatReporter for [{}] is stopped", component);
        }
    }

    public synchronized void pauseReport() {
        LOG.info("Pause heartbeat report for [{}].", component);
        reportPaused = true;
    }

    public synchronized void resumeReport() {
        LOG.info("Resume heartbeat report for [{}].", component);
        reportPaused = false;
    }
}
