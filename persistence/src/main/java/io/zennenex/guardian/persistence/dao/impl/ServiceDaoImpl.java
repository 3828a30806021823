/*
 * Registers services with their hosts and key-value configs and reads them back, through
 * ServiceMapper with one BaseDao.execute transaction per call. saveService writes the service row,
 * then its hosts, then replaces its configs. The private select joins the three in Java, keyed by
 * service name, and either merges a service's hosts into one ServiceVo or splits them into one
 * copy per host. The offline methods use executeUnchecked, so their database errors arrive as
 * MyBatis PersistenceException rather than GuardianException.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;
import io.zennenex.guardian.persistence.mapper.ServiceMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceDaoImpl extends BaseDao implements IServiceDao {

    public ServiceDaoImpl() throws GuardianException {
    }

    @Override
    public void saveService(final ServiceVo serviceVo) throws GuardianException {
        execute(session -> {
            ServiceMapper mapper = session.getMapper(ServiceMapper.class);
            String name = serviceVo.getServiceName();
            mapper.upsertService(serviceVo);
            // A null host list leaves stored hosts untouched; each listed host is upserted with
            // the service's timestamp.
            if (serviceVo.getServiceHosts() != null) {
                for (String host : serviceVo.getServiceHosts()) {
                    mapper.upsertHost(name, host, serviceVo.getTimestamp());
                }
            }
            if (serviceVo.getConfigs() != null) {
                // A non-null config map replaces the stored configs by deleting them first. With
                // an empty map the delete runs and nothing is inserted, while a null map skips
                // both steps.
                mapper.deleteConfs(name);
                for (Map.Entry<String, String> conf : serviceVo.getConfigs().entrySet()) {
                    mapper.insertConf(name, conf.getKey(), conf.getValue());
                }
            }
            return null;
        });
    }

    @Override
    public void deleteService(final String serviceName) throws GuardianException {
        execute(session -> session.getMapper(ServiceMapper.class).deleteServices(serviceName, null));
    }

    @Override
    public String getServiceConf(final String serviceName, final String confKey) throws GuardianException {
        return execute(session -> session.getMapper(ServiceMapper.class).selectConf(serviceName, confKey));
    }

    @Override
    public String getServiceType(final String serviceName) throws GuardianException {
        return execute(session -> session.getMapper(ServiceMapper.class).selectType(serviceName));
    }

    @Override
    public ServiceVo getService(String serviceName, boolean withConf) throws GuardianException {
        // combineServiceHosts is true here, so a service with several hosts still comes back as
        // one ServiceVo; the first service in the list is returned.
        List<ServiceVo> services = select(serviceName, null, true, withConf);
        return services.isEmpty() ? null : services.get(0);
    }

    @Override
    public List<ServiceVo> getAllServices(boolean combineServiceHosts, boolean withConf) throws GuardianException {
        return select(null, null, combineServiceHosts, withConf);
    }

    @Override
    public List<ServiceVo> getServicesByCluster(String clusterName, boolean withConf) throws GuardianException {
        return select(null, clusterName, true, withConf);
    }

    @Override
    public List<String> getClusters() throws GuardianException {
        return execute(session -> session.getMapper(ServiceMapper.class).selectClusters());
    }

    @Override
    public void deleteCluster(final String clusterName) throws GuardianException {
        execute(session -> session.getMapper(ServiceMapper.class).deleteServices(null, clusterName));
    }

    @Override
    public boolean exists(final String serviceName) throws GuardianException {
        // Counts the rows with that name, and any count above zero means the service exists.
        return execute(session -> session.getMapper(ServiceMapper.class).countServices(serviceName)) > 0;
    }

    @Override
    public void updateService(final ServiceVo serviceVo) throws GuardianException {
        execute(session -> session.getMapper(ServiceMapper.class).updateService(serviceVo));
    }

    @Override
    public int markServiceAsOffline(final long offlineBase, final long offlineThreshold) {
        return executeUnchecked(session -> session.getMapper(ServiceMapper.class).markOffline(offlineBase, offlineThreshold));
    }

    @Override
    public int deleteOfflineService(final long evictBase) {
        return executeUnchecked(session -> session.getMapper(ServiceMapper.class).deleteOffline(evictBase));
    }

    /**
     * The services with their hosts and configs, read in one transaction.
     */
    private List<ServiceVo> select(final String name, final String cluster, final boolean combineServiceHosts,
                                   final boolean withConf) throws GuardianException {
        return execute(session -> {
            ServiceMapper mapper = session.getMapper(ServiceMapper.class);
            // A LinkedHashMap keeps the services in the mapper's order, which the result list
            // follows, and still allows lookup by name when configs and hosts are attached.
            Map<String, ServiceVo> services = new LinkedHashMap<>();
            for (ServiceVo service : mapper.selectServices(name, cluster)) {
                services.put(service.getServiceName(), service);
            }
            if (withConf) {
                for (Map<String, Object> row : mapper.selectConfs(name, cluster)) {
                    ServiceVo service = services.get((String) row.get("name"));
                    // Config rows whose service name isn't among the selected services are
                    // skipped; unmatched host rows are dropped the same way, because the result
                    // loop only walks the selected services.
                    if (service != null) {
                        // A map is created only when the service has none yet, so if there are no
                        // config rows the configs stay as selectServices returned them.
                        if (service.getConfigs() == null) {
                            service.setConfigs(new HashMap<String, String>());
                        }
                        service.getConfigs().put((String) row.get("confKey"), (String) row.get("confValue"));
                    }
                }
            }
            // Host rows are grouped by service name and, unlike configs, are read whether or not
            // withConf is set.
            Map<String, List<Map<String, Object>>> hosts = new HashMap<>();
            for (Map<String, Object> row : mapper.selectHosts(name, cluster)) {
                hosts.computeIfAbsent((String) row.get("name"), k -> new ArrayList<>()).add(row);
            }
            List<ServiceVo> result = new ArrayList<>();
            for (ServiceVo service : services.values()) {
                List<Map<String, Object>> serviceHosts = hosts.get(service.getServiceName());
                // A service with no host rows is returned once, without hosts, in either mode.
                if (serviceHosts == null) {
                    result.add(service);
                } else if (combineServiceHosts) {
                    for (Map<String, Object> host : serviceHosts) {
                        service.addServiceHosts((String) host.get("host"));
                    }
                    result.add(service);
                } else {
                    // In split mode, a service "s" with hosts h1 and h2 gives two copies, each
                    // holding one host and that host row's timestamp in place of the service's
                    // own.
                    for (Map<String, Object> host : serviceHosts) {
                        ServiceVo perHost = copy(service);
                        perHost.addServiceHosts((String) host.get("host"));
                        perHost.setTimestamp(((Number) host.get("timestamp")).longValue());
                        result.add(perHost);
                    }
                }
            }
            return result;
        });
    }

    private static ServiceVo copy(ServiceVo service) {
        ServiceVo copy = new ServiceVo(service.getServiceType(), service.getServiceName());
        copy.setDescription(service.getDescription());
        // The copy shares the configs map object with the original instead of copying it, so a
        // change to one per-host copy's configs shows in every copy of that service.
        copy.setConfigs(service.getConfigs());
        copy.setTimestamp(service.getTimestamp());
        copy.setClusterName(service.getClusterName());
        copy.setServiceStatus(service.getServiceStatus());
        copy.setLastHeartbeatTimestamp(service.getLastHeartbeatTimestamp());
        copy.setOfflineTimestamp(service.getOfflineTimestamp());
        return copy;
    }
}
