/*
 * Carries one batch of changes as JSON strings, together with the cache start time and the latest
 * version the batch reaches. The class only stores these values and checks none of them.
 */
package io.zennenex.guardian.common.model.internal.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ChangeList", description = "change list, internal use")
public class ChangeList {

    @ApiModelProperty(required = true, value = "The cache started time, if the startTime is not the same, then update all the cache")
    private long startTime;

    @ApiModelProperty(required = true, value = "The latest updated version")
    private long version;

    /**
     * The setter keeps the caller's list itself, so null stays null here. Each entry is text
     * rather than a Change object, so a reader must decode it and use its type to pick the Change
     * kind.
     */
    @ApiModelProperty(value = "changes, each in JSON with its kind under type")
    private List<String> changes;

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

    public List<String> getChanges() {
        return changes;
    }

    public void setChanges(List<String> changes) {
        this.changes = changes;
    }
}
