package io.zennenex.guardian.plugins.common.yarn.properties;

/**
 * Settings of one fair scheduler queue (FAIR_SCHEDULER/root/...); each becomes an element of the
 * queue in the allocations file.
 */
public class YarnFairQuotaProps {
    private double weight = 1.0;
    private String schedulingPolicy = "fair";

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getSchedulingPolicy() {
        return schedulingPolicy;
    }

    public void setSchedulingPolicy(String schedulingPolicy) {
        this.schedulingPolicy = schedulingPolicy;
    }
}
