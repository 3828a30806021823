/*
 * One entry of the change list: its version, when the change was made, which component it
 * concerns, what kind of change it is, how caches must react, and the change itself as JSON text.
 * It is a plain bean with only the implicit constructor and accessors, plus a toString for logs.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ChangeListEntry", description = "Change list entry, internal use")
public class ChangeListEntry {

    /**
     * Read-only in the model and a primitive long, so it reads 0 until a version is set.
     */
    @ApiModelProperty(readOnly = true, value = "change version, given when saved")
    private long version;

    /**
     * A primitive as well, so a missing time reads as 0.
     */
    @ApiModelProperty(required = true, value = "when the change was made")
    private long timestamp;

    /**
     * A null value stands for every component, as the annotation states.
     */
    @ApiModelProperty(value = "component the change is for, all when null")
    private String component;

    @ApiModelProperty(required = true, value = "what changed")
    private ChangeType type;

    @ApiModelProperty(value = "how caches must change")
    private CacheStatus cacheStatus;

    /**
     * Kept as raw JSON text; nothing in this class parses or checks it.
     */
    @ApiModelProperty(value = "the change in JSON")
    private String entity;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public ChangeType getType() {
        return type;
    }

    public void setType(ChangeType type) {
        this.type = type;
    }

    public CacheStatus getCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(CacheStatus cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        // The entity is printed in full, so a large change gives a long log line.
        return "ChangeListEntry{" +
                "version=" + version +
                ", timestamp=" + timestamp +
                ", component='" + component + '\'' +
                ", type=" + type +
                ", cacheStatus=" + cacheStatus +
                ", entity='" + entity + '\'' +
                '}';
    }
}
