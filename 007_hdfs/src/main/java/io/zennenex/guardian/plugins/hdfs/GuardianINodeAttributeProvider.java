/*
 * Plugs Guardian into the HDFS NameNode as an inode attribute provider. start registers this HDFS
 * service with Guardian, reads the quota flags and the component name, and builds a shared client.
 * getExternalAccessControlEnforcer then hands that client and component to a
 * GuardianHdfsAuthorizer that wraps the default enforcer. getQuotaFeature replaces or merges
 * directory quotas with quotas stored in Guardian, while inode attributes pass through unchanged.
 * start must run before the other methods, because they read the fields it sets.
 */
package io.zennenex.guardian.plugins.hdfs;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.server.namenode.DirectoryWithQuotaFeature;
import org.apache.hadoop.hdfs.server.namenode.INodeAttributeProvider;
import org.apache.hadoop.hdfs.server.namenode.INodeAttributes;
import org.apache.hadoop.hdfs.server.namenode.QuotaCounts;
import org.apache.hadoop.hdfs.util.EnumCounters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianINodeAttributeProvider extends INodeAttributeProvider {

    private static final Logger LOG = LoggerFactory.getLogger(GuardianINodeAttributeProvider.class);
    /**
     * Static, so every instance of this provider shares the client and component; the client stays
     * null if creating it fails.
     */
    private static GuardianClient guardianClient;
    private static String component;
    private GuardianConfiguration conf;
    private boolean quotaCheckEnabled;
    private boolean defaultQuotaEnabled;

    @Override
    public void start() {
        LOG.info("Initialize GuardianINodeAttributeProvider ... ");
        try {
            // Every HDFS configuration entry is copied into a plain map, which is sent to Guardian
            // when registering.
            Configuration configuration = new HdfsConfiguration();
            Iterator<Map.Entry<String, String>> it = configuration.iterator();
            Map<String, String> configs = new HashMap<>();
            while(it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                configs.put(entry.getKey(), entry.getValue());
            }
            conf = new GuardianConfiguration();
            // Both quota flags come from the Guardian configuration, not from the HDFS one.
            defaultQuotaEnabled = conf.getBoolean(GuardianVars.GUARDIAN_HDFS_DEFAULT_QUOTA_ENABLED.varname,
                    GuardianVars.GUARDIAN_HDFS_DEFAULT_QUOTA_ENABLED.defaultBoolVal);
            quotaCheckEnabled = conf.getBoolean(GuardianVars.GUARDIAN_HDFS_QUOTA_CHECK_ENABLED.varname,
                    GuardianVars.GUARDIAN_HDFS_QUOTA_CHECK_ENABLED.defaultBoolVal);
            LOG.info("Quota check from Guardian server is {}.", quotaCheckEnabled ? "enabled" : "disabled");
            // hdfs.service.id from the HDFS configuration takes precedence over the Guardian
            // component setting.
            component = configs.get("hdfs.service.id");
            if (StringUtils.isEmpty(component)) {
                component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                        GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
                if (StringUtils.isEmpty(component)) {
                    LOG.error("Configuration {} or {} must be set when initializing GuardianINodeAttributeProvider",
                            "hdfs.service.id", GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
                }
            }
            InetAddress host = null;
            try {
                host = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                LOG.error("Cannot get service hostname", e);
            }
            // An unknown host is registered with an empty host name instead of failing start.
            configs.put("service.register.host", host == null ? "" : host.getHostName());
            String username = System.getProperty("user.name");
            LOG.info("Service {} startup username obtained: " + username, component);
            configs.put("service.startup.user", username);
            // The chosen component is written back into the Guardian configuration before the
            // client is created from it.
            conf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
            guardianClient = GuardianClientFactory.getInstance(conf);
            guardianClient.register("HDFS", component, "description", configs);
        } catch (GuardianClientException e) {
            // A failure is only logged and start still completes; quota reads then behave as if
            // Guardian had no record.
            LOG.error("Cannot initialize the guardian client: ", e);
        }
        LOG.info("Initialize GuardianINodeAttributeProvider done.");
    }

    @Override
    public void stop() {
    }

    @Override
    public INodeAttributes getAttributes(String[] pathElements,
                                         INodeAttributes inode) {
        return inode;
    }

    @Override
    // get the quota feature of a given path
    public DirectoryWithQuotaFeature getQuotaFeature(String fullPath, DirectoryWithQuotaFeature defaultQuotaFeature){
        // With quota checking off, HDFS keeps its own quota unchanged.
        if (!quotaCheckEnabled) {
            return defaultQuotaFeature;
        }
        DirectoryWithQuotaFeature quota;
        QuotaVo hdfsQuotaVo = null;
        // Starts at -1 for both quotas, so a Guardian record that lacks a property leaves that
        // quota at -1.
        HdfsQuotaProps quotaProps = new HdfsQuotaProps();
        try {
            List<String> hdfsPath = PermUtil.convertHdfsPath(fullPath);
            hdfsQuotaVo = guardianClient == null ? null : guardianClient.readQuota(new QuotaVo(component, hdfsPath));
            if (hdfsQuotaVo != null) {
                // Guardian properties are copied onto the bean by name, so the keys nameQuota and
                // spaceQuota set the matching fields.
                BeanUtils.populate(quotaProps, hdfsQuotaVo.getProperties());
            }
        } catch (GuardianClientException e) {
            LOG.error("Cannot read HDFS quota information in Guardian service");
        } catch (ReflectiveOperationException e) {
            LOG.error("Cannot read HDFS quota properties in HdfsQuotaVo", e);
        }
        if (defaultQuotaEnabled) {
            if (hdfsQuotaVo != null) {
                if (defaultQuotaFeature != null) {
                    long defaultNameQuota = defaultQuotaFeature.getQuota().getNameSpace();
                    long defaultSpaceQuota = defaultQuotaFeature.getQuota().getStorageSpace();
                    EnumCounters<StorageType> typeQuotas = defaultQuotaFeature.getQuota().getTypeSpaces();
                    // When both quotas are positive the tighter one wins; otherwise the larger
                    // wins, so a set quota beats an unset -1. Guardian 100 with HDFS 50 gives 50;
                    // Guardian -1 with HDFS 50 also gives 50.
                    long nameQuota = (quotaProps.getNameQuota() > 0L && defaultNameQuota > 0L) ?
                            Math.min(quotaProps.getNameQuota(), defaultNameQuota) :
                            Math.max(quotaProps.getNameQuota(), defaultNameQuota);
                    long spaceQuota = (quotaProps.getSpaceQuota() > 0L && defaultSpaceQuota > 0L) ?
                            Math.min(quotaProps.getSpaceQuota(), defaultSpaceQuota) :
                            Math.max(quotaProps.getSpaceQuota(), defaultSpaceQuota);
                    // Type quotas and consumed counts come from the HDFS feature, since Guardian
                    // supplies only name and space quotas.
                    quota = new DirectoryWithQuotaFeature.Builder().nameSpaceQuota(nameQuota)
                            .storageSpaceQuota(spaceQuota).typeQuotas(typeQuotas).build();
                    QuotaCounts consumedQuota = defaultQuotaFeature.getSpaceConsumed();
                    quota.setSpaceConsumed(consumedQuota);
                } else {
                    // The directory has no HDFS quota, so the Guardian quota applies alone and no
                    // consumption is copied.
                    quota = new DirectoryWithQuotaFeature.Builder().nameSpaceQuota(quotaProps.getNameQuota())
                            .storageSpaceQuota(quotaProps.getSpaceQuota()).build();
                }
            } else {
                quota = defaultQuotaFeature;
            }
        } else {
            // With default quotas disabled only Guardian quotas apply, but consumed space is still
            // taken from the HDFS feature when it exists.
            if (hdfsQuotaVo != null) {
                quota = new DirectoryWithQuotaFeature.Builder().nameSpaceQuota(quotaProps.getNameQuota())
                        .storageSpaceQuota(quotaProps.getSpaceQuota()).build();
                if (defaultQuotaFeature != null) {
                    QuotaCounts consumedQuota = defaultQuotaFeature.getSpaceConsumed();
                    quota.setSpaceConsumed(consumedQuota);
                }
            } else {
                // No Guardian record and default quotas disabled leave the directory with no
                // quota.
                quota = null;
            }
        }
        return quota;
    }
    
    @Override
    public AccessControlEnforcer getExternalAccessControlEnforcer(AccessControlEnforcer defaultEnforcer) {
        // Returns a new enforcer on each call, all sharing the static client and component set by
        // start.
        return new GuardianHdfsAuthorizer(component, conf, guardianClient, defaultEnforcer);
    }
}
