package io.zennenex.guardian.plugins.common.inceptor.properties;

/**
 * Scheduling mode of a Spark fair scheduler pool (the schedulingMode element of a pool).
 */
public enum SchedulerMode {
    FAIR, FIFO
}
