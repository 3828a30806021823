package io.zennenex.guardian.plugins.hdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hdfs.server.namenode.DirectoryWithQuotaFeature;
import org.apache.hadoop.hdfs.server.namenode.QuotaCounts;
import org.junit.jupiter.api.Test;

/**
 * The quota hook, which only the patched NameNode calls, called as it calls it: with the
 * directory's HDFS quota in the NameNode quota stand-in (stubs/hadoop-namenode), against the
 * Guardian quotas set on the server.
 */
class GuardianQuotaHookTest {

    @Test
    void quotaHookMergesGuardianQuotasWithTheHdfsQuota() throws Exception {
        GuardianConfiguration conf = GuardianHdfsPluginTest.server();
        String component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
        GuardianAdmin admin = GuardianAdminFactory.getInstance(conf);
        QuotaVo quota = new QuotaVo(component, PermUtil.convertHdfsPath("/quota"));
        Map<String, Object> props = new HashMap<>();
        props.put("nameQuota", 300);
        props.put("spaceQuota", 1L << 30);
        quota.setProperties(props);
        admin.addQuota(quota);
        try {
            // the provider started as the NameNode starts it
            GuardianINodeAttributeProvider provider = new GuardianINodeAttributeProvider();
            provider.start();
            DirectoryWithQuotaFeature hdfsQuota = new DirectoryWithQuotaFeature.Builder().nameSpaceQuota(500).build();
            hdfsQuota.setSpaceConsumed(new QuotaCounts.Builder().nameSpace(2).storageSpace(4).build());

            DirectoryWithQuotaFeature merged = provider.getQuotaFeature("/quota", hdfsQuota);
            // the stricter name quota, and Guardian's space quota where HDFS sets none
            assertEquals(300, merged.getQuota().getNameSpace());
            assertEquals(1L << 30, merged.getQuota().getStorageSpace());
            assertEquals(2, merged.getSpaceConsumed().getNameSpace());
            assertEquals(4, merged.getSpaceConsumed().getStorageSpace());
            // a directory without a Guardian quota keeps its HDFS one
            assertSame(hdfsQuota, provider.getQuotaFeature("/public", hdfsQuota));
        } finally {
            admin.deleteQuota(quota, true);
        }
    }
}
