package io.zennenex.guardian.resource.inceptor.filter;

import io.zennenex.guardian.resource.filter.ResourceTypeFilter;

import java.util.List;

/**
 * Applications (stream applications and their jobs) exist only in the streaming engine, so
 * APPLICATION is kept for a SLIPSTREAM service and removed for any other service type.
 */
public class ApplicationResourceTypeFilter implements ResourceTypeFilter {

    private static final String APPLICATION = "APPLICATION";
    private static final String SLIPSTREAM = "SLIPSTREAM";

    private final String serviceType;

    public ApplicationResourceTypeFilter(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public void doFilter(List<String> resourceTypes) {
        if (!SLIPSTREAM.equalsIgnoreCase(serviceType)) {
            resourceTypes.remove(APPLICATION);
        }
    }
}
