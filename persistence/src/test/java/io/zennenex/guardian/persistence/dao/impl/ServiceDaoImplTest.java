/*
 * Saves service registrations, each with one host, and checks that repeated registrations of a
 * name merge into one service. Further tests delete services and clusters, and mark services
 * offline from their heartbeat time and evict them. Each test starts from an emptied service
 * table.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.ServiceVo.ServiceStatus;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceDaoImplTest {

    private IServiceDao dao;

    @BeforeEach
    void setUp() throws Exception {
        TestDb.migrateAndClear("service");
        dao = GuardianDaoFactory.getServiceDao();
    }

    /**
     * Each registration is an online INCEPTOR service with one host, and it uses the same value
     * for its timestamp and its last heartbeat.
     */
    private static ServiceVo service(String name, String cluster, String host, long time) {
        ServiceVo vo = new ServiceVo("INCEPTOR", name);
        vo.setClusterName(cluster);
        vo.setTimestamp(time);
        vo.setServiceStatus(ServiceStatus.ONLINE);
        vo.setLastHeartbeatTimestamp(time);
        vo.setServiceHosts(Collections.singletonList(host));
        return vo;
    }

    @Test
    void savesServicesWithHostsAndConfigs() throws Exception {
        ServiceVo first = service("inceptor1", "c1", "h1", 100L);
        // Only the first registration carries configs.
        first.setConfigs(Collections.singletonMap("url", "jdbc:hive2://h1"));
        dao.saveService(first);
        // a second registration from another host, without configs, keeps the stored configs
        dao.saveService(service("inceptor1", "c1", "h2", 200L));
        dao.saveService(service("hdfs1", "c2", "h3", 300L));

        // true loads the configs; with false they come back null, as the line below shows.
        ServiceVo stored = dao.getService("inceptor1", true);
        // The hosts of both registrations are merged, and the service takes the timestamp 200 of
        // the later one.
        assertEquals(Arrays.asList("h1", "h2"), stored.getServiceHosts());
        assertEquals(Collections.singletonMap("url", "jdbc:hive2://h1"), stored.getConfigs());
        assertEquals(200L, stored.getTimestamp());
        assertNull(dao.getService("inceptor1", false).getConfigs());
        assertEquals("jdbc:hive2://h1", dao.getServiceConf("inceptor1", "url"));
        assertEquals("INCEPTOR", dao.getServiceType("inceptor1"));

        // With false first there is one entry per host, three in all, and the h1 row keeps its own
        // timestamp 100.
        List<ServiceVo> perHost = dao.getAllServices(false, false);
        assertEquals(3, perHost.size());
        assertEquals(100L, perHost.get(1).getTimestamp());
        // With true first the entries collapse to one per service: inceptor1 and hdfs1.
        assertEquals(2, dao.getAllServices(true, false).size());
        assertEquals(Arrays.asList("c1", "c2"), dao.getClusters());
        assertEquals("hdfs1", dao.getServicesByCluster("c2", false).get(0).getServiceName());
    }

    @Test
    void deletesServicesAndClusters() throws Exception {
        dao.saveService(service("a", "c1", "h", 1L));
        dao.saveService(service("b", "c1", "h", 1L));
        dao.saveService(service("c", "c2", "h", 1L));

        dao.deleteService("a");
        assertFalse(dao.exists("a"));
        // Removing cluster c1 takes b with it; a is already gone.
        dao.deleteCluster("c1");
        assertEquals(Collections.singletonList("c"), names(dao.getAllServices(true, false)));
        // A null name deletes every service that remains.
        dao.deleteService(null);
        assertEquals(0, dao.getAllServices(true, false).size());
    }

    @Test
    void marksSilentServicesOfflineAndEvictsThem() throws Exception {
        // The null cluster matters only for the cluster methods; here the heartbeat times decide.
        dao.saveService(service("silent", null, "h", 1000L));
        dao.saveService(service("alive", null, "h", 5000L));

        // Only silent, with heartbeat 1000, is marked; alive, with 5000, is not. The offline time
        // recorded is 1000 plus 500, which gives 1500.
        assertEquals(1, dao.markServiceAsOffline(4000L, 500L));
        ServiceVo silent = dao.getService("silent", false);
        assertEquals(ServiceStatus.OFFLINE, silent.getServiceStatus());
        assertEquals(Long.valueOf(1500L), silent.getOfflineTimestamp());
        // A cutoff equal to the offline time 1500 removes nothing.
        assertEquals(0, dao.deleteOfflineService(1500L));

        // a heartbeat brings it back
        ServiceVo heartbeat = new ServiceVo();
        heartbeat.setServiceName("silent");
        heartbeat.setServiceStatus(ServiceStatus.ONLINE);
        heartbeat.setLastHeartbeatTimestamp(6000L);
        // This update carries only name, status and heartbeat time.
        dao.updateService(heartbeat);
        assertEquals(ServiceStatus.ONLINE, dao.getService("silent", false).getServiceStatus());

        // Both services are marked now, with offline times 6000 + 500 = 6500 for silent and 5000 +
        // 500 = 5500 for alive.
        assertEquals(2, dao.markServiceAsOffline(7000L, 500L));
        // Only alive, offline at 5500, falls before the cutoff 6000; silent, at 6500, stays.
        assertEquals(1, dao.deleteOfflineService(6000L));
        assertEquals(Collections.singletonList("silent"), names(dao.getAllServices(true, false)));
    }

    private static List<String> names(List<ServiceVo> services) {
        return Arrays.asList(services.stream().map(ServiceVo::getServiceName).toArray(String[]::new));
    }
}
