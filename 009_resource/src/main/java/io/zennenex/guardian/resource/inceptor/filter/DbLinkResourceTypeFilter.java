/*
 * Edits the caller's list of permission resource types in place, keeping or dropping DBLINK from
 * the configs map given at construction and nothing else.
 */
package io.zennenex.guardian.resource.inceptor.filter;

import io.zennenex.guardian.resource.filter.ResourceTypeFilter;

import java.util.List;
import java.util.Map;

/**
 * Database links are checked only when the engine's plug-in registers
 * hive.dblink.permission.check.enabled=true; otherwise DBLINK is removed.
 */
public class DbLinkResourceTypeFilter implements ResourceTypeFilter {

    private static final String DBLINK = "DBLINK";
    private static final String DBLINK_PERMISSION_CHECK_ENABLED = "hive.dblink.permission.check.enabled";

    /**
     * A null map counts as switched off, so DBLINK is removed.
     */
    private final Map<String, String> configs;

    public DbLinkResourceTypeFilter(Map<String, String> configs) {
        this.configs = configs;
    }

    @Override
    public void doFilter(List<String> resourceTypes) {
        // Boolean.parseBoolean ignores case and gives false for null, so "TRUE" keeps DBLINK,
        // while a missing key, "yes" or "1" removes it.
        if (configs == null || !Boolean.parseBoolean(configs.get(DBLINK_PERMISSION_CHECK_ENABLED))) {
            // remove(Object) drops the first equal element only and does nothing when DBLINK is
            // absent.
            resourceTypes.remove(DBLINK);
        }
    }
}
