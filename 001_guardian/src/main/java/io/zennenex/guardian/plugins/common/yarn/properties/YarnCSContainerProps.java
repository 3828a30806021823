package io.zennenex.guardian.plugins.common.yarn.properties;

/**
 * Global settings of the YARN capacity scheduler, kept on the CAPACITY_SCHEDULER quota. The names
 * are those the scheduler XML generator maps to yarn.scheduler.capacity.*; a new bean holds YARN's
 * defaults.
 */
public class YarnCSContainerProps {
    private int maxApplications = 10000;
    private double maxAMResource = 0.1;
    private String resourceCalculator = "org.apache.hadoop.yarn.util.resource.DefaultResourceCalculator";
    private int nodeLocalityDelay = 40;

    public int getMaxApplications() {
        return maxApplications;
    }

    public void setMaxApplications(int maxApplications) {
        this.maxApplications = maxApplications;
    }

    public double getMaxAMResource() {
        return maxAMResource;
    }

    public void setMaxAMResource(double maxAMResource) {
        this.maxAMResource = maxAMResource;
    }

    public String getResourceCalculator() {
        return resourceCalculator;
    }

    public void setResourceCalculator(String resourceCalculator) {
        this.resourceCalculator = resourceCalculator;
    }

    public int getNodeLocalityDelay() {
        return nodeLocalityDelay;
    }

    public void setNodeLocalityDelay(int nodeLocalityDelay) {
        this.nodeLocalityDelay = nodeLocalityDelay;
    }
}
