/*
 * Exercises ServiceQuotaInterpreter against a YARN service and an INCEPTOR service that are stored
 * through ServiceManager once before all tests and deleted after them. One test checks that a YARN
 * queue quota is rewritten to name the service's scheduler and maps back to a queue permission.
 * The other checks that database and temporary quotas gain a second quota on the HDFS service
 * named in the SQL engine's configs.
 */
package io.zennenex.guardian.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.core.manager.ServiceManager;
import io.zennenex.guardian.persistence.flyway.Migrator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Quota interpretation over services stored in the test database (src/test/resources/guardian-site.xml).
 */
class ServiceQuotaInterpreterTest {

    /**
     * The same two names are stored in storeServices and deleted in removeServices, so they must
     * stay in step.
     */
    private static final String YARN = "sqi-yarn";
    private static final String INCEPTOR = "sqi-inceptor";

    @BeforeAll
    static void storeServices() throws GuardianException {
        // The migrations run before any service is stored, so the tables exist when storeService
        // writes to them.
        Migrator.migrate("classpath:flyway");
        ServiceVo yarn = new ServiceVo("YARN", YARN);
        // With the fair scheduler class, the decorated queue quota below is expected to start with
        // FAIR_SCHEDULER.
        yarn.setConfigs(Collections.singletonMap("yarn.resourcemanager.scheduler.class",
                "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler"));
        ServiceVo inceptor = new ServiceVo("INCEPTOR", INCEPTOR);
        Map<String, String> configs = new HashMap<>();
        // hdfs.service.id becomes the component of the derived HDFS quota, and the warehouse and
        // scratch directories are the roots of its PATH data sources.
        configs.put("hdfs.service.id", "sqi-hdfs");
        configs.put("hive.metastore.warehouse.dir", "hdfs://nn:8020/user/hive/warehouse/");
        configs.put("hive.exec.scratchdir", "/tmp/hive");
        inceptor.setConfigs(configs);
        ServiceManager.getInstance().storeService(null, yarn);
        ServiceManager.getInstance().storeService(null, inceptor);
    }

    @AfterAll
    static void removeServices() throws GuardianException {
        ServiceManager.getInstance().deleteServices(null, Arrays.asList(YARN, INCEPTOR));
    }

    @Test
    void yarnQueueQuotaNamesTheSchedulerAndGoesBackToAQueuePermission() throws GuardianException {
        QuotaVo quota = new QuotaVo(YARN, Arrays.asList("QUEUE", "root", "a"));
        quota.setProperties(Collections.singletonMap("weight", 2));

        // decorateQuota returns a new quota whose leading QUEUE is replaced by FAIR_SCHEDULER,
        // with the same properties, while the original quota keeps QUEUE.
        QuotaVo decorated = new ServiceQuotaInterpreter().decorateQuota(quota);

        assertEquals(Arrays.asList("FAIR_SCHEDULER", "root", "a"), decorated.getDataSource());
        assertEquals(quota.getProperties(), decorated.getProperties());
        assertEquals(Arrays.asList("QUEUE", "root", "a"), quota.getDataSource());
        // getRelatedPermForQueue turns the decorated data source back into a QUEUE permission on
        // the same path, and gives null for a quota that holds only the scheduler element.
        PermissionVo perm = ServiceQuotaInterpreter.getRelatedPermForQueue(decorated);
        assertEquals(new PermissionVo(YARN, Arrays.asList("QUEUE", "root", "a"), null), perm);
        assertNull(ServiceQuotaInterpreter.getRelatedPermForQueue(new QuotaVo(YARN, "FAIR_SCHEDULER")));

        // A QUEUE quota on a service that is not YARN comes back as the very same object.
        QuotaVo other = new QuotaVo(INCEPTOR, Arrays.asList("QUEUE", "root"));
        assertSame(other, new ServiceQuotaInterpreter().decorateQuota(other));
    }

    @Test
    void databaseAndTemporaryQuotasAddTheirHdfsSpaceQuota() throws GuardianException {
        QuotaVo db = new QuotaVo(INCEPTOR, Arrays.asList("DATABASE", "sales", "t1"));
        Map<String, Object> props = new HashMap<>();
        props.put("spaceQuota", 1024);
        props.put("tableQuota", 5);
        db.setProperties(props);

        // The result holds the given quota first and a derived HDFS quota second.
        List<QuotaVo> quotas = new ServiceQuotaInterpreter().quotaInterpreter(db);

        assertEquals(2, quotas.size());
        assertSame(db, quotas.get(0));
        QuotaVo hdfs = quotas.get(1);
        assertEquals("sqi-hdfs", hdfs.getComponent());
        assertEquals(Arrays.asList("PATH", "/", "user", "hive", "warehouse", "sales.db", "t1"), hdfs.getDataSource());
        // Only spaceQuota is carried over, and tableQuota 5 stays on the SQL-engine quota.
        assertEquals(Collections.singletonMap("spaceQuota", 1024), hdfs.getProperties());

        QuotaVo tmp = new QuotaVo(INCEPTOR, Arrays.asList("TEMPORARY", "alice"));
        hdfs = new ServiceQuotaInterpreter().quotaInterpreter(tmp).get(1);
        // A temporary quota sits under the scratch directory /tmp/hive with the user as last
        // segment, and a source without properties gives null properties.
        assertEquals(Arrays.asList("PATH", "/", "tmp", "hive", "alice"), hdfs.getDataSource());
        assertNull(hdfs.getProperties());

        // A GLOBAL quota gets no HDFS counterpart.
        assertEquals(1, new ServiceQuotaInterpreter().quotaInterpreter(new QuotaVo(INCEPTOR, "GLOBAL")).size());
    }
}
