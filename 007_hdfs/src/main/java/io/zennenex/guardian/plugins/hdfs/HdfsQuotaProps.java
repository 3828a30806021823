/*
 * Holds the name and space quotas of an HDFS directory read from Guardian, as a bean the attribute
 * provider fills by property name.
 */
package io.zennenex.guardian.plugins.hdfs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "HdfsQuotaProps", description = "HdfsQuota specifies quota of hdfs directory")
public class HdfsQuotaProps {

    @ApiModelProperty(required = false, value = "HDFS Name Quotas")
    private long nameQuota;
    @ApiModelProperty(required = false, value = "HDFS Space Quotas")
    private long spaceQuota;

    public HdfsQuotaProps(long nameQuota, long spaceQuota) {
        this.nameQuota = nameQuota;
        this.spaceQuota = spaceQuota;
    }

    /**
     * -1 marks a quota as unset, and the provider's merge then lets any positive HDFS quota win
     * over it.
     */
    public HdfsQuotaProps() {
        nameQuota = -1L;
        spaceQuota = -1L;
    }

    public long getNameQuota() {
        return nameQuota;
    }

    public long getSpaceQuota() {
        return spaceQuota;
    }

    public void setNameQuota(long nameQuota) {
        this.nameQuota = nameQuota;
    }

    public void setSpaceQuota(long spaceQuota) {
        this.spaceQuota = spaceQuota;
    }

    @Override
    public String toString() {
        return "HdfsQuotaVo{" +
                "nameQuota=" + nameQuota +
                ", spaceQuota=" + spaceQuota +
                '}';
    }
}
