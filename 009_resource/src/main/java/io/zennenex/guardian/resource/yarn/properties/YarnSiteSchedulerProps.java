package io.zennenex.guardian.resource.yarn.properties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Initial contents of a YARN service's yarn-site scheduler quotas: the scheduler settings of
 * yarn-site.xml, with Apache Hadoop's default values.
 */
public class YarnSiteSchedulerProps {

    /**
     * YARN_SITE_SCHEDULER_CONF: the scheduler class and the container allocation limits.
     */
    public static final Map<String, Object> DEFAULT_SCHEDULER_PROPERTIES;

    /**
     * YARN_SITE_FAIR_SCHEDULER_CONF: the settings read only by the fair scheduler.
     */
    public static final Map<String, Object> DEFAULT_FAIR_SCHEDULER_PROPERTIES;

    static {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("yarn.resourcemanager.scheduler.class",
                "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
        props.put("yarn.scheduler.minimum-allocation-mb", 1024);
        props.put("yarn.scheduler.maximum-allocation-mb", 8192);
        props.put("yarn.scheduler.minimum-allocation-vcores", 1);
        props.put("yarn.scheduler.maximum-allocation-vcores", 4);
        DEFAULT_SCHEDULER_PROPERTIES = Collections.unmodifiableMap(props);

        props = new LinkedHashMap<>();
        props.put("yarn.scheduler.fair.allocation.file", "fair-scheduler.xml");
        props.put("yarn.scheduler.fair.user-as-default-queue", true);
        props.put("yarn.scheduler.fair.preemption", false);
        props.put("yarn.scheduler.fair.sizebasedweight", false);
        props.put("yarn.scheduler.fair.assignmultiple", false);
        props.put("yarn.scheduler.fair.allow-undeclared-pools", true);
        DEFAULT_FAIR_SCHEDULER_PROPERTIES = Collections.unmodifiableMap(props);
    }
}
