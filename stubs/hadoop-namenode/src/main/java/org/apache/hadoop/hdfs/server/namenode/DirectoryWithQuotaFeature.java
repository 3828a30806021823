/*
 * A plain stand-in for the patched NameNode's DirectoryWithQuotaFeature, the quota object of its
 * quota hook (INodeAttributeProvider.getQuotaFeature), written from the HDFS plug-in's (007_hdfs)
 * calls: the Builder methods it uses, the public getQuota() and setSpaceConsumed(QuotaCounts), and
 * getSpaceConsumed(). It holds a directory's quota and consumed counts; no checking or caching of
 * usage. Not a NameNode part: only for compiling the plug-in and for calling its quota hook outside
 * a NameNode.
 */
package org.apache.hadoop.hdfs.server.namenode;

import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.util.EnumCounters;

/**
 * A directory's name, space and storage-type quotas and the counts consumed against them.
 */
public final class DirectoryWithQuotaFeature {

    /**
     * Builds a feature; a quota not given stays unset (HdfsConstants.QUOTA_RESET).
     */
    public static class Builder {
        private final QuotaCounts.Builder quota = new QuotaCounts.Builder()
                .nameSpace(HdfsConstants.QUOTA_RESET)
                .storageSpace(HdfsConstants.QUOTA_RESET)
                .typeSpaces(HdfsConstants.QUOTA_RESET);

        public Builder nameSpaceQuota(long nameSpaceQuota) {
            quota.nameSpace(nameSpaceQuota);
            return this;
        }

        public Builder storageSpaceQuota(long storageSpaceQuota) {
            quota.storageSpace(storageSpaceQuota);
            return this;
        }

        public Builder typeQuotas(EnumCounters<StorageType> typeQuotas) {
            quota.typeSpaces(typeQuotas);
            return this;
        }

        public DirectoryWithQuotaFeature build() {
            return new DirectoryWithQuotaFeature(quota.build());
        }
    }

    private final QuotaCounts quota;
    private QuotaCounts consumed = new QuotaCounts.Builder().build();

    private DirectoryWithQuotaFeature(QuotaCounts quota) {
        this.quota = quota;
    }

    public QuotaCounts getQuota() {
        return quota;
    }

    public QuotaCounts getSpaceConsumed() {
        return consumed;
    }

    public void setSpaceConsumed(QuotaCounts counts) {
        consumed = new QuotaCounts.Builder().quotaCount(counts).build();
    }
}
