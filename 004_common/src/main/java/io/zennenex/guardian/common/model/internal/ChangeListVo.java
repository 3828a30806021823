/*
 * Bundles the permission and quota changes for cache updates with the cache start time and the
 * latest version they bring a reader up to. A reader compares startTime to decide between applying
 * the listed changes and rebuilding everything. Each permission change is a UserPermCacheEntryVo
 * and each quota change a SimpleQuotaVo.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ChangeListVo", description = "change list, internal use")
public class ChangeListVo {

    @ApiModelProperty(required = true, value = "The cache started time, " +
            "if the startTime is not the same, then update all the cache")
    private long startTime;
    /**
     * Paired with startTime: a version is meaningful only within the same start time, because a
     * different start time means a full update.
     */
    @ApiModelProperty(required = true, value = "The latest updated version")
    private long version;
    /**
     * Null until set; neither constructor fills it.
     */
    @ApiModelProperty(required = true, value = "permission change list")
    List<UserPermCacheEntryVo> permChanges;
    @ApiModelProperty(required = true, value = "quota change list")
    List<SimpleQuotaVo> QuotaChanges;

    /**
     * Fills only the time and the version, so both change lists stay null until their setters run.
     */
    public ChangeListVo(long startTime, long version) {
        this.startTime = startTime;
        this.version = version;
    }

    /**
     * Leaves both times at 0 and both lists null.
     */
    public ChangeListVo() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<UserPermCacheEntryVo> getPermChanges() {
        return permChanges;
    }

    public void setPermChanges(List<UserPermCacheEntryVo> permChanges) {
        this.permChanges = permChanges;
    }

    public List<SimpleQuotaVo> getQuotaChanges() {
        return QuotaChanges;
    }

    public void setQuotaChanges(List<SimpleQuotaVo> quotaChanges) {
        QuotaChanges = quotaChanges;
    }
}
