/*
 * Gates reads and changes of service and cluster records kept by an IServiceDao. Each method that
 * reaches the DAO runs the same access test, either directly or through getAllServices. The test
 * passes if the skip flag from GuardianConfiguration is set, else if AuthUtil grants admin access
 * for the named service (null for whole-collection calls), else if the session holds a Fortress
 * permission. Changes are checked against AdminMgrImpl and reads against ReviewMgrImpl. Name
 * validation comes after the test, so an unauthorized caller gets 403 even for an empty name. The
 * lazily built singleton loads the flag and the DAO once, in its constructor.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ServiceManager {
    private static final Logger LOG = LoggerFactory.getLogger(QuotaManager.class);
    /**
     * Package-visible cluster name given to stored services whose cluster name is null; an empty
     * string is kept as is.
     */
    static final String DEFAULT_CLUSTER = "__DEFAULT_CLUSTER__";

    private static final String ADD_SERVICE_PERM = "createService";
    private static final String DEL_SERVICE_PERM = "deleteService";
    private static final String MOD_SERVICE_PERM = "updateService";
    /**
     * READ_SERVICE_PERM guards single-service reads, GET_SERVICE_PERM the listing and
     * cluster-listing calls.
     */
    private static final String READ_SERVICE_PERM = "readService";
    private static final String GET_SERVICE_PERM = "getServices";

    /**
     * Created on the first getInstance call; the synchronized accessor keeps concurrent first
     * calls from building two instances.
     */
    private static ServiceManager instance;

    private IServiceDao serviceDao;

    /**
     * Read once at construction. When true, every access test in this class passes without
     * consulting AuthUtil, and later configuration changes do not reach the singleton.
     */
    private boolean skipCheckAccessWithService;

    private ServiceManager() throws GuardianException {
        GuardianConfiguration conf = new GuardianConfiguration();
        this.skipCheckAccessWithService = conf.getBoolean(
                GuardianVars.GUARDIAN_SKIP_CHECK_ACCESS_WITH_SERVICE.varname,
                GuardianVars.GUARDIAN_SKIP_CHECK_ACCESS_WITH_SERVICE.defaultBoolVal);
        serviceDao = GuardianDaoFactory.getServiceDao();
    }

    public static synchronized ServiceManager getInstance()
            throws GuardianException {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Holds the instance lock, unlike the other methods, and mutates the passed ServiceVo before
     * saving it.
     */
    public synchronized void storeService(Session session, ServiceVo serviceVo)
            throws GuardianException {
        // Admin access is tested against the VO's own service name before that name is checked for
        // emptiness.
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, serviceVo.getServiceName()) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        ADD_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{ADD_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(serviceVo.getServiceName())) {
            throw new GuardianException(55006, new String[]{"service name"});
        }
        // A zero or negative timestamp is replaced with the current epoch milliseconds, so a VO
        // built with timestamp 0 is saved with the store time.
        if (serviceVo.getTimestamp() <= 0) {
            serviceVo.setTimestamp(System.currentTimeMillis());
        }
        // Only null triggers the default, and the caller's object keeps the defaulted values after
        // return.
        if (serviceVo.getClusterName() == null) {
            serviceVo.setClusterName(DEFAULT_CLUSTER);
        }
        this.serviceDao.saveService(serviceVo);
    }

    public void deleteService(Session session, String serviceName)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, serviceName) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        DEL_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{DEL_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(serviceName)) {
            throw new GuardianException(55006, new String[]{"service name"});
        }
        this.serviceDao.deleteService(serviceName);
    }

    /**
     * Every name is checked before anything is deleted, so one name that fails leaves the whole
     * list intact.
     */
    public void deleteServices(Session session, List<String> serviceNames)
            throws GuardianException {
        // Permission is tested per name, so without the deleteService permission the caller needs
        // admin access to every listed name. An empty list passes both loops and deletes nothing.
        for (String serviceName : serviceNames) {
            if (!this.skipCheckAccessWithService &&
                    !AuthUtil.checkAdminAccess(session, serviceName) &&
                    !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                            DEL_SERVICE_PERM)) {
                throw new GuardianException(403, new String[]{DEL_SERVICE_PERM});
            }
            if (StringUtils.isEmpty(serviceName)) {
                throw new GuardianException(55006, new String[]{"service name"});
            }
        }
        // A DAO exception on one name stops the loop, leaving the remaining names undeleted.
        for (String serviceName : serviceNames) {
            this.serviceDao.deleteService(serviceName);
        }
    }

    public void deleteAllServices(Session session)
            throws GuardianException {
        // Admin access is tested with a null service name, as in the other whole-collection calls.
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        DEL_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{DEL_SERVICE_PERM});
        }
        // Passes null as the name to the same DAO call the single delete uses.
        this.serviceDao.deleteService(null);
    }

    /**
     * Reads one configuration value. The service name and the key must both be non-empty, and
     * either failing gives the same 55006 message.
     */
    public String getServiceConf(Session session, String serviceName, String confKey)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, serviceName) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        READ_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{READ_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(confKey)) {
            throw new GuardianException(55006, new String[]{"service name or configuration key"});
        }
        return this.serviceDao.getServiceConf(serviceName, confKey);
    }

    public String getServiceType(Session session, String serviceName)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, serviceName) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        READ_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{READ_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(serviceName)) {
            throw new GuardianException(55006, new String[]{"service name"});
        }
        return this.serviceDao.getServiceType(serviceName);
    }

    public ServiceVo getService(Session session, String serviceName)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, serviceName) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        READ_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{READ_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(serviceName)) {
            throw new GuardianException(55006, new String[]{"service name"});
        }
        return this.serviceDao.getService(serviceName, true);
    }

    /**
     * Lists services under GET_SERVICE_PERM; combineServiceHosts is passed to the DAO unchanged.
     */
    public List<ServiceVo> getAllServices(Session session, boolean combineServiceHosts)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        GET_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{GET_SERVICE_PERM});
        }
        return this.serviceDao.getAllServices(combineServiceHosts, true);
    }

    /**
     * Returns exactly what getAllServices returns, including its access test.
     */
    public List<ServiceVo> getAllServicesWithConf(Session session, boolean combineServiceHosts)
            throws GuardianException {
        return getAllServices(session, combineServiceHosts);
    }

    /**
     * All services, each carrying only those of its configurations whose keys are listed.
     */
    public List<ServiceVo> getAllServicesWithSpecifiedConfs(Session session, boolean combineServiceHosts,
                                                            List<String> confKeys) throws GuardianException {
        // Example: a service with configs {a=1, b=2} and confKeys [a, c] ends with {a=1}, and a
        // service with null configs ends with an empty map. The maps on the returned objects are
        // replaced, not filtered in place.
        List<ServiceVo> services = getAllServices(session, combineServiceHosts);
        for (ServiceVo service : services) {
            Map<String, String> configs = new HashMap<>();
            if (service.getConfigs() != null) {
                for (String confKey : confKeys) {
                    if (service.getConfigs().containsKey(confKey)) {
                        configs.put(confKey, service.getConfigs().get(confKey));
                    }
                }
            }
            service.setConfigs(configs);
        }
        return services;
    }

    /**
     * Exposes the flag read at construction.
     */
    public boolean isSkipCheckAccessWithService() {
        return skipCheckAccessWithService;
    }

    /**
     * Only the access test guards this call; clusterName goes to the DAO without an emptiness
     * check.
     */
    public List<ServiceVo> getServicesByCluster(Session session, String clusterName)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        GET_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{GET_SERVICE_PERM});
        }
        return this.serviceDao.getServicesByCluster(clusterName, true);
    }

    public List<String> getClusters(Session session)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl",
                        GET_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{GET_SERVICE_PERM});
        }
        return this.serviceDao.getClusters();
    }

    public void deleteCluster(Session session, String clusterName)
            throws GuardianException {
        // Admin access is tested against null, not against the cluster name.
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        DEL_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{DEL_SERVICE_PERM});
        }
        if (StringUtils.isEmpty(clusterName)) {
            throw new GuardianException(55006, new String[]{"cluster name"});
        }
        this.serviceDao.deleteCluster(clusterName);
    }

    public void deleteAllClusters(Session session)
            throws GuardianException {
        if (!this.skipCheckAccessWithService &&
                !AuthUtil.checkAdminAccess(session, null) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl",
                        DEL_SERVICE_PERM)) {
            throw new GuardianException(403, new String[]{DEL_SERVICE_PERM});
        }
        // Null name, as in deleteAllServices, handed to the same DAO call as deleteCluster.
        this.serviceDao.deleteCluster(null);
    }

}
