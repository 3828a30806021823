/*
 * Combines several resource type filters into one, running each in list order on the same list so
 * later filters see it as earlier ones left it; a null or empty input list is left alone without
 * calling any filter.
 */
package io.zennenex.guardian.resource.filter;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CompositeResourceTypeFilter implements ResourceTypeFilter {
    private final List<ResourceTypeFilter> resourceTypeFilters;

    public CompositeResourceTypeFilter(List<ResourceTypeFilter> resourceTypeFilters) {
        this.resourceTypeFilters = resourceTypeFilters;
    }

    @Override
    public void doFilter(List<String> resourceTypes) {
        if (CollectionUtils.isNotEmpty(resourceTypes)) {
            for (ResourceTypeFilter filter :
                    resourceTypeFilters) {
                filter.doFilter(resourceTypes);
            }
        }
    }
}
