/*
 * Names the action a cache update entry asks for: grant or revoke a user's permission, drop one
 * cached permission, drop every cached permission under a data-source subtree, or drop caches
 * after a data source is renamed.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CacheStatus", description = "How to update the cache")
public enum CacheStatus {
    @ApiModelProperty(required = true, value = "Grant user this permission")
    GRANTED,
    @ApiModelProperty(required = true, value = "Revoke user this permission")
    REVOKED,
    @ApiModelProperty(required = true, value = "Invalidate this permission cache")
    INVALID,
    @ApiModelProperty(required = true, value = "Invalidate all permission caches with data source on " +
            "the subtree of the data source in this permission")
    INVALID_SUBTREE,
    @ApiModelProperty(required = true, value = "A data source was renamed, invalidate the caches on it")
    RENAME,
}
