package io.zennenex.guardian.resource.filter;

import java.util.List;

/**
 * Filter applied to a list of resource types
 */
public interface ResourceTypeFilter {
    /**
     * Implementations filter the list in place; callers use the list they passed in.
     */
    void doFilter(List<String> resourceTypes);
}
