/*
 * A bean that PropUtils fills from a pool quota's properties map and turns back into one.
 */
package io.zennenex.guardian.plugins.common.inceptor.properties;

/**
 * Properties of one Spark fair scheduler pool quota (FAIR_SCHEDULER/pool).
 */
public class SparkFairSchedulerProps {
    /**
     * Null until set, and then left out of props2Map's output; the int fields always appear, as 0
     * when unset.
     */
    private SchedulerMode schedulingMode;
    private int weight;
    private int minShare;

    public SchedulerMode getSchedulingMode() {
        return schedulingMode;
    }

    public void setSchedulingMode(SchedulerMode schedulingMode) {
        this.schedulingMode = schedulingMode;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getMinShare() {
        return minShare;
    }

    public void setMinShare(int minShare) {
        this.minShare = minShare;
    }
}
