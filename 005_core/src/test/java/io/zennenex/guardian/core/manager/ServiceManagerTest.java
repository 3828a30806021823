/*
 * Stores two services, reads one back with only a chosen config key, then deletes both in one call
 * and checks that none remains.
 */
package io.zennenex.guardian.core.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.persistence.flyway.Migrator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The service calls of 009's ResourceServiceManager (list services without full configurations,
 * remove several), on the test database named by src/test/resources/guardian-site.xml.
 */
class ServiceManagerTest {

    /**
     * Builds an INCEPTOR service with one host and two configs. The metastore id is derived from
     * the name, so "core-test-a" gets "ms-core-test-a", which the assertion below expects.
     */
    private static ServiceVo service(String name) {
        ServiceVo vo = new ServiceVo("INCEPTOR", name);
        vo.setServiceHosts(Collections.singletonList("h1"));
        Map<String, String> configs = new HashMap<>();
        configs.put("hive.metastore.service.id", "ms-" + name);
        configs.put("url", "jdbc:hive2://h1");
        vo.setConfigs(configs);
        return vo;
    }

    @Test
    void listsOnlyTheAskedConfigsAndDeletesSeveralServices() throws Exception {
        Migrator.migrate("classpath:flyway");
        ServiceManager sm = ServiceManager.getInstance();
        // Both calls pass null as the first argument.
        sm.storeService(null, service("core-test-a"));
        sm.storeService(null, service("core-test-b"));

        // Asking for the metastore key alone filters each service's configs down to that key.
        ServiceVo listed = sm.getAllServicesWithSpecifiedConfs(null, true,
                Collections.singletonList("hive.metastore.service.id")).stream()
                .filter(s -> s.getServiceName().equals("core-test-a")).findFirst().get();
        // The "url" config is left out of the listed service.
        assertEquals(Collections.singletonMap("hive.metastore.service.id", "ms-core-test-a"), listed.getConfigs());

        // One call removes both names.
        sm.deleteServices(null, Arrays.asList("core-test-a", "core-test-b"));
        // The full listing, with configs, is searched for any name that still has the test prefix.
        assertFalse(sm.getAllServicesWithConf(null, true).stream()
                .anyMatch(s -> s.getServiceName().startsWith("core-test-")));
    }
}
