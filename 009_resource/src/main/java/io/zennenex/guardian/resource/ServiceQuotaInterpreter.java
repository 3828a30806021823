/*
 * Translates quotas between the form callers submit and the form the underlying services use,
 * reading each service's type and settings from ServiceManager. decorateQuota turns a YARN quota
 * keyed on QUEUE into one keyed on the configured scheduler, and getRelatedPermForQueue maps such
 * a scheduler-keyed quota back to a QUEUE permission. quotaInterpreter expands DATABASE and
 * TEMPORARY quotas into the original plus an HDFS quota on the matching directory.
 */
package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.core.manager.ServiceManager;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceQuotaInterpreter {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceQuotaInterpreter.class);
    private static final String SPACE_QUOTA = "spaceQuota";
    private static final String DATABASE = "DATABASE";
    private static final String TEMPORARY = "TEMPORARY";
    private static final String QUEUE = "QUEUE";
    /**
     * Scheduler markers recognised by getRelatedPermForQueue; filled once in the static block and
     * only read afterwards.
     */
    private static final Set<String> QUOTA_QUEUE_INDICATOR = new HashSet<>();
    private ServiceManager sm;

    static {
        QUOTA_QUEUE_INDICATOR.add("FURION_SCHEDULER");
        QUOTA_QUEUE_INDICATOR.add("CAPACITY_SCHEDULER");
        QUOTA_QUEUE_INDICATOR.add("FAIR_SCHEDULER");
    }

    public ServiceQuotaInterpreter() throws GuardianException {
        sm = ServiceManager.getInstance();
    }

    /**
     * Returns either the given quota unchanged or a new QuotaVo, never mutating the argument.
     * Example: a YARN component running the capacity scheduler with data source [QUEUE, root, dev]
     * yields [CAPACITY_SCHEDULER, root, dev].
     */
    public QuotaVo decorateQuota(QuotaVo quotaVo) throws GuardianException {
        String component = quotaVo.getComponent();
        String serviceType = null;
        try {
            // A failed type lookup is only logged; serviceType then stays null, the YARN branch is
            // skipped and the original quota is returned.
            serviceType = sm.getServiceType(null, component);
        } catch (GuardianException e) {
            LOG.warn("Cannot get serivceType for service: {}", component);
            LOG.warn("Caused by: ", e);
        }
        if ("YARN".equals(serviceType)) {
            String scheduler = sm.getServiceConf(null, component,
                    "yarn.resourcemanager.scheduler.class");
            if (quotaVo.getDataSource() != null
                    && quotaVo.getDataSource().size() > 0
                    && quotaVo.getDataSource().get(0).equals(QUEUE)) {
                // Copies the list so that replacing its first element leaves the caller's quota
                // untouched.
                List<String> dataSource = new ArrayList<String>();
                for (String element : quotaVo.getDataSource()) {
                    dataSource.add(element);
                }
                if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"
                        .equals(scheduler)) {
                    dataSource.set(0, "CAPACITY_SCHEDULER");
                } else if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler"
                        .equals(scheduler)) {
                    dataSource.set(0, "FAIR_SCHEDULER");
                } else {
                    LOG.info(
                            "Cannot decide the scheduler type according to the register database, not modify the quotaVo");
                }
                QuotaVo decorated = new QuotaVo(quotaVo.getComponent(), dataSource);
                decorated.setProperties(quotaVo.getProperties());
                return decorated;
            }
        }
        return quotaVo;

    }

    /**
     * Always returns the input quota as the first element; a second, HDFS-scoped quota is appended
     * only for DATABASE or TEMPORARY data sources, and any other type gives a one-element list.
     */
    public List<QuotaVo> quotaInterpreter(QuotaVo quota)
            throws GuardianException {
        String component = quota.getComponent();
        List<String> datasource = quota.getDataSource();
        Map<String, Object> properties = quota.getProperties();

        List<QuotaVo> result = new ArrayList<QuotaVo>();
        result.add(quota);
        if (datasource != null && !datasource.isEmpty()) {
            if (datasource.get(0).equals(DATABASE)) {
                QuotaVo hdfsQuota = new QuotaVo();
                String hdfsComponent = sm.getServiceConf(null, component,
                        "hdfs.service.id");
                hdfsQuota.setComponent(hdfsComponent);

                List<String> hdfsDatasource = new ArrayList<String>();

                Path path = new Path(sm.getServiceConf(null, component,
                        "hive.metastore.warehouse.dir"));
                // Scheme and authority are stripped so only the directory path is split into
                // segments.
                List<String> pathSeg = PermUtil.convertHdfsPath(Path
                        .getPathWithoutSchemeAndAuthority(path).toString());
                for (String seg : pathSeg) {
                    hdfsDatasource.add(seg);
                }
                // DATABASE needs at least two elements; the second becomes the database directory,
                // e.g. [DATABASE, sales, t1] appends sales.db and then t1 to the warehouse
                // segments.
                hdfsDatasource.add(datasource.get(1) + ".db");
                if (datasource.size() >= 3) {
                    hdfsDatasource.add(datasource.get(2));
                }
                hdfsQuota.setDataSource(hdfsDatasource);

                // carry the space quota over to the HDFS quota
                if (properties != null && !properties.isEmpty()) {
                    Map<String, Object> hdfsQuotaProperties = new HashMap<String, Object>();
                    // Only spaceQuota is carried over; if the source properties lack it, the HDFS
                    // quota gets that key with a null value.
                    hdfsQuotaProperties.put(SPACE_QUOTA, properties.get(SPACE_QUOTA));
                    hdfsQuota.setProperties(hdfsQuotaProperties);
                }

                result.add(hdfsQuota);
            } else if (datasource.get(0).equals(TEMPORARY)) {
                QuotaVo hdfsQuota = new QuotaVo();
                String hdfsComponent = sm.getServiceConf(null, component,
                        "hdfs.service.id");
                hdfsQuota.setComponent(hdfsComponent);

                List<String> hdfsDatasource = new ArrayList<String>();
                Path path = new Path(sm.getServiceConf(null, component,
                        "hive.exec.scratchdir"));
                List<String> pathSeg = PermUtil.convertHdfsPath(Path
                        .getPathWithoutSchemeAndAuthority(path).toString());
                for (String seg : pathSeg) {
                    hdfsDatasource.add(seg);
                }
                if (datasource.size() >= 2) {
                    hdfsDatasource.add(datasource.get(1));
                }
                hdfsQuota.setDataSource(hdfsDatasource);

                // carry the space quota over to the HDFS quota
                if (properties != null && !properties.isEmpty()) {
                    Map<String, Object> hdfsQuotaProperties = new HashMap<String, Object>();
                    hdfsQuotaProperties.put(SPACE_QUOTA, properties.get(SPACE_QUOTA));
                    hdfsQuota.setProperties(hdfsQuotaProperties);
                }

                result.add(hdfsQuota);
            }
        }

        return result;
    }

    /**
     * Maps a scheduler-keyed queue quota back to a QUEUE permission on the same component, e.g.
     * [FAIR_SCHEDULER, root] becomes [QUEUE, root]; a bare marker, any other quota, or null yields
     * null.
     */
    public static PermissionVo getRelatedPermForQueue(QuotaVo quotaVo) {
        if (quotaVo != null) {
            List<String> datasource = quotaVo.getDataSource();
            if (datasource != null && datasource.size() > 1
                    && QUOTA_QUEUE_INDICATOR.contains(datasource.get(0))) {
                List<String> permDatasource = new ArrayList<String>(datasource);
                permDatasource.set(0, QUEUE);
                return new PermissionVo(quotaVo.getComponent(), permDatasource, null);
            }
        }
        return null;
    }

}
