package io.zennenex.guardian.plugins.common.yarn.properties;

/**
 * Global settings of the YARN fair scheduler, kept on the FAIR_SCHEDULER quota; each becomes an
 * element of the allocations file.
 */
public class YarnFairContainerProps {
    private String defaultQueueSchedulingPolicy = "fair";

    public String getDefaultQueueSchedulingPolicy() {
        return defaultQueueSchedulingPolicy;
    }

    public void setDefaultQueueSchedulingPolicy(String defaultQueueSchedulingPolicy) {
        this.defaultQueueSchedulingPolicy = defaultQueueSchedulingPolicy;
    }
}
