/*
 * Checks how YarnSiteProvider.overrideSchedulerConf merges the two yarn-site scheduler quotas into
 * a Hadoop Configuration and how writeXml serializes the result. Each test starts from new
 * Configuration(false), which loads no default resources, so only keys set by the test or by the
 * quotas are present.
 */
package io.zennenex.guardian.resource.yarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.plugins.common.constants.PluginConstants;
import io.zennenex.guardian.resource.yarn.properties.YarnSiteSchedulerProps;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

class YarnSiteProviderTest {

    @Test
    void defaultSiteQuotaWritesCapacitySettingsWithoutTheFairOnes() throws IOException {
        Configuration conf = new Configuration(false);
        // The default site quota names the capacity scheduler, so the fair quota passed with it is
        // not applied.
        YarnSiteProvider.overrideSchedulerConf(conf, quota("YARN_SITE_SCHEDULER_CONF",
                YarnSiteSchedulerProps.DEFAULT_SCHEDULER_PROPERTIES),
                quota("YARN_SITE_FAIR_SCHEDULER_CONF", YarnSiteSchedulerProps.DEFAULT_FAIR_SCHEDULER_PROPERTIES));

        // Integer quota values are stored through String.valueOf, so 1024 reads back as "1024".
        assertEquals("1024", conf.get("yarn.scheduler.minimum-allocation-mb"));
        assertNull(conf.get("yarn.scheduler.fair.allocation.file"));
        String xml = YarnSiteProvider.writeXml(conf);
        assertTrue(xml.contains("<name>yarn.resourcemanager.scheduler.class</name>"
                + "<value>org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler</value>"), xml);
        // No fair-scheduler key was set, so none reaches the XML.
        assertFalse(xml.contains("yarn.scheduler.fair"), xml);
    }

    @Test
    void fairSchedulerClassAddsTheFairQuotaAndQuotasOverrideTheConf() {
        Configuration conf = new Configuration(false);
        // This value is already in the conf before the call, and the site quota's 8192 overwrites
        // it.
        conf.set("yarn.scheduler.maximum-allocation-mb", "2048");
        Map<String, Object> site = new HashMap<>(YarnSiteSchedulerProps.DEFAULT_SCHEDULER_PROPERTIES);
        site.put("yarn.resourcemanager.scheduler.class", PluginConstants.FAIR_SCHEDULER_CLASS);
        // A null value is skipped rather than set, so this key stays absent from the conf.
        site.put("yarn.scheduler.maximum-allocation-vcores", null);
        Map<String, Object> fair = new HashMap<>(YarnSiteSchedulerProps.DEFAULT_FAIR_SCHEDULER_PROPERTIES);
        // Setting the class to the fair scheduler in the site quota is what lets this fair quota
        // be applied.
        fair.put("yarn.scheduler.fair.preemption", true);

        YarnSiteProvider.overrideSchedulerConf(conf, quota("YARN_SITE_SCHEDULER_CONF", site),
                quota("YARN_SITE_FAIR_SCHEDULER_CONF", fair));

        // The site quota's 8192 replaced the 2048 set before the call.
        assertEquals("8192", conf.get("yarn.scheduler.maximum-allocation-mb"));
        assertNull(conf.get("yarn.scheduler.maximum-allocation-vcores"));
        assertEquals("true", conf.get("yarn.scheduler.fair.preemption"));
        // Fair defaults that the test left unchanged are applied as well.
        assertEquals("fair-scheduler.xml", conf.get("yarn.scheduler.fair.allocation.file"));
    }

    @Test
    void missingQuotasLeaveTheConfAlone() {
        Configuration conf = new Configuration(false);
        conf.set("yarn.resourcemanager.scheduler.class", PluginConstants.FAIR_SCHEDULER_CLASS);
        // A null site quota and a fair quota without properties both add nothing, even though the
        // class is the fair scheduler.
        YarnSiteProvider.overrideSchedulerConf(conf, null, new QuotaVo("yarn1", "YARN_SITE_FAIR_SCHEDULER_CONF"));
        // Only the scheduler class set above remains.
        assertEquals(1, conf.size());
    }

    /**
     * Wraps the properties in a quota for component yarn1 whose data source is the single quota
     * name.
     */
    private static QuotaVo quota(String dataSource, Map<String, Object> props) {
        QuotaVo quota = new QuotaVo("yarn1", Collections.singletonList(dataSource));
        quota.setProperties(props);
        return quota;
    }
}
