package io.zennenex.guardian.resource.yarn;

import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.plugins.common.constants.PluginConstants;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Builds the scheduler part of yarn-site.xml from the YARN_SITE_SCHEDULER_CONF and
 * YARN_SITE_FAIR_SCHEDULER_CONF quotas.
 */
class YarnSiteProvider {

    /**
     * The site quota's properties override the configuration. The fair quota's properties are added
     * on top only when the resulting scheduler class is the fair scheduler. Null quotas, null
     * properties and null values are skipped.
     */
    static void overrideSchedulerConf(Configuration configuration, QuotaVo yarnSiteQuota, QuotaVo yarnSiteFairQuota) {
        override(configuration, yarnSiteQuota);
        if (PluginConstants.FAIR_SCHEDULER_CLASS.equals(configuration.get(PluginConstants.YARN_SCHEDULER))) {
            override(configuration, yarnSiteFairQuota);
        }
    }

    static String writeXml(Configuration configuration) throws IOException {
        StringWriter writer = new StringWriter();
        configuration.writeXml(writer);
        return writer.toString();
    }

    private static void override(Configuration configuration, QuotaVo quota) {
        if (quota == null || quota.getProperties() == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : quota.getProperties().entrySet()) {
            if (entry.getValue() != null) {
                configuration.set(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }
}
