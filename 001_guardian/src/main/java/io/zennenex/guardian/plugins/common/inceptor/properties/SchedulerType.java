package io.zennenex.guardian.plugins.common.inceptor.properties;

import io.zennenex.guardian.common.model.v2.NodeVo;

import java.util.Collections;
import java.util.List;

/**
 * The schedulers of the SQL engine whose configuration is kept as Guardian quotas of the engine's
 * component. The constant names are the configuration names the engine asks for, lower-cased.
 * Each scheduler has three quotas: its pools under schedulerName, its properties under
 * propertiesName and the per-user quotas under userQuotaName, for FAIR_SCHEDULER:
 * FAIR_SCHEDULER, FAIR_SCHEDULER_PROPERTIES and FAIR_SCHEDULER_USER_QUOTA.
 */
public enum SchedulerType {
    fair("FAIR_SCHEDULER"),
    furion("FURION_SCHEDULER"),
    inceptor("INCEPTOR_SCHEDULER");

    private static final String PROPERTIES_NODE_TYPE = "SCHEDULER_PROPERTIES";

    public final String schedulerName;
    public final String propertiesName;
    public final String userQuotaName;
    /**
     * The properties quota's data source in the v2 form (one node, valued propertiesName).
     */
    public final List<NodeVo> property;

    SchedulerType(String schedulerName) {
        this.schedulerName = schedulerName;
        this.propertiesName = schedulerName + "_PROPERTIES";
        this.userQuotaName = schedulerName + "_USER_QUOTA";
        this.property = Collections.singletonList(new NodeVo(PROPERTIES_NODE_TYPE, propertiesName));
    }

    public String getSchedulerName() {
        return schedulerName;
    }

    public String getPropertiesName() {
        return propertiesName;
    }

    public String getUserQuotaName() {
        return userQuotaName;
    }
}
