package io.zennenex.guardian.plugins.common.inceptor.properties;

/**
 * Properties of the INCEPTOR_SCHEDULER quota: the scheduler the engine runs Spark jobs with and its
 * default pool.
 */
public class InceptorSchedulerProps {
    private String schedulerDefaultPool;
    private SchedulerType sparkSchedulerMode;

    public String getSchedulerDefaultPool() {
        return schedulerDefaultPool;
    }

    public void setSchedulerDefaultPool(String schedulerDefaultPool) {
        this.schedulerDefaultPool = schedulerDefaultPool;
    }

    public SchedulerType getSparkSchedulerMode() {
        return sparkSchedulerMode;
    }

    public void setSparkSchedulerMode(SchedulerType sparkSchedulerMode) {
        this.sparkSchedulerMode = sparkSchedulerMode;
    }
}
