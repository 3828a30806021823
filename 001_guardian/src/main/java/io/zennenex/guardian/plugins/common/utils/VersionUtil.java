package io.zennenex.guardian.plugins.common.utils;

import io.zennenex.guardian.common.util.StringUtils;

import java.util.Map;

/**
 * Records a service's version in the configuration it registers with the Guardian server.
 */
public class VersionUtil {

    private VersionUtil() {
    }

    /**
     * Puts the version under "&lt;service type in lower case&gt;.version", for example
     * "inceptor.version"; an empty version is left out.
     */
    public static void putVersion(Map<String, String> configs, String serviceType, String version) {
        if (StringUtils.isNotEmpty(version)) {
            configs.put(serviceType.toLowerCase() + ".version", version);
        }
    }
}
