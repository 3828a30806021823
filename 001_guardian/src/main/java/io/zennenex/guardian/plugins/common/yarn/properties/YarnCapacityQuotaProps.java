package io.zennenex.guardian.plugins.common.yarn.properties;

/**
 * Settings of one capacity scheduler queue (CAPACITY_SCHEDULER/root/...). A new bean describes a
 * running queue that may take its parent's whole capacity, as the seeded root and root.default do.
 */
public class YarnCapacityQuotaProps {
    private double capacity = 100;
    private double maximumCapacity = 100;
    private String state = "RUNNING";

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public double getMaximumCapacity() {
        return maximumCapacity;
    }

    public void setMaximumCapacity(double maximumCapacity) {
        this.maximumCapacity = maximumCapacity;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
