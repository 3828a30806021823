package io.zennenex.guardian.plugins.common.inceptor.properties;

/**
 * Properties of one furion scheduler pool quota (FURION_SCHEDULER/root/...).
 */
public class SparkFurionSchedulerProps {
    private int weight;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
