package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ServiceVo;

import java.util.List;

/**
 * Services registered with the server, with their configs and the hosts they registered from.
 */
public interface IServiceDao {

    /**
     * Inserts the service or updates the stored one, and adds its hosts. Configs given replace
     * the stored ones; null configs keep them.
     */
    void saveService(ServiceVo serviceVo) throws GuardianException;

    /**
     * Deletes the service with its configs and hosts; a null name deletes every service.
     */
    void deleteService(String serviceName) throws GuardianException;

    String getServiceConf(String serviceName, String confKey) throws GuardianException;

    String getServiceType(String serviceName) throws GuardianException;

    /**
     * The service with its hosts, and its configs when withConf is set; null when unknown.
     */
    ServiceVo getService(String serviceName, boolean withConf) throws GuardianException;

    /**
     * Every service, once with all its hosts when combineServiceHosts is set, else once per host
     * it registered from (with that host's registration time).
     */
    List<ServiceVo> getAllServices(boolean combineServiceHosts, boolean withConf) throws GuardianException;

    /**
     * The services of a cluster; a null cluster name gives every service.
     */
    List<ServiceVo> getServicesByCluster(String clusterName, boolean withConf) throws GuardianException;

    List<String> getClusters() throws GuardianException;

    /**
     * Deletes the services of a cluster; a null cluster name deletes every service.
     */
    void deleteCluster(String clusterName) throws GuardianException;

    boolean exists(String serviceName) throws GuardianException;

    /**
     * Updates the fields the service carries (not null) of the stored service, e.g. the status
     * and timestamps a heartbeat brings.
     */
    void updateService(ServiceVo serviceVo) throws GuardianException;

    /**
     * Marks the ONLINE services whose last heartbeat came before offlineBase as OFFLINE, offline
     * since their last heartbeat plus offlineThreshold. Returns how many were marked.
     */
    int markServiceAsOffline(long offlineBase, long offlineThreshold);

    /**
     * Deletes the services OFFLINE since before evictBase. Returns how many were deleted.
     */
    int deleteOfflineService(long evictBase);
}
