/*
 * Gates reads, writes and deletes of services and clusters behind permission checks, then hands
 * the call to the service DAO. Unless the skip flag is set, each public method first asks AuthUtil
 * whether the session holds a named permission ("addService", "deleteService" or "readService").
 * Methods that act on named services fall back to a global-admin check for that service name,
 * while list-wide and cluster operations have no fallback. A failed check throws GuardianException
 * with code 403 and the permission name, so the DAO is not reached. The skip flag and the DAO are
 * set once in the constructor and are not changed afterwards.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;

import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("serviceManagerV2")
public class ServiceManager {

    /**
     * When true, every method skips both checks and calls the DAO directly; because it is read
     * only in the constructor, a later change to the property does not reach this bean.
     */
    private boolean skipCheckAccessWithService;
    /**
     * Package-visible default that storeService assigns when the caller leaves the cluster name
     * null.
     */
    static final String DEFAULT_CLUSTER = "__DEFAULT_CLUSTER__";

    private IServiceDao serviceDao;

    public ServiceManager(Environment env, IServiceDao serviceDao) {
        this.serviceDao = serviceDao;
        // If the property is absent, the variable's own default boolean applies.
        this.skipCheckAccessWithService = env.getProperty(GuardianVars.GUARDIAN_SKIP_CHECK_ACCESS_WITH_SERVICE.varname, boolean.class, GuardianVars.GUARDIAN_SKIP_CHECK_ACCESS_WITH_SERVICE.defaultBoolVal);
    }

    @SelfDefinedAuth
    public synchronized void storeService(SessionVo sessionVo, ServiceVo serviceVo) throws GuardianException {
        Assert.assertLegal(serviceVo);

        // A zero or negative timestamp counts as unset, so 0 becomes the current epoch
        // milliseconds; the default is written into the passed object and is still there after the
        // call returns.
        if (serviceVo.getTimestamp() <= 0) {
            serviceVo.setTimestamp(System.currentTimeMillis());
        }

        if (serviceVo.getClusterName() == null) {
            serviceVo.setClusterName(DEFAULT_CLUSTER);
        }

        // Defaults are filled before this check, so they are applied even when the caller is then
        // refused with 403; the fallback checks global admin over the service name carried in the
        // object.
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "addService")) {
                // do nothing, permission already checked
            } else {
                // A caller without addService can still store the service if it is a global admin
                // for that particular service name.
                if (AuthUtil.checkGlobalAdmin(sessionVo, serviceVo.getServiceName())) {
                    // do nothing, global admin already checked
                } else {
                    throw new GuardianException(403, "addService");
                }
            }
        }

        serviceDao.saveService(serviceVo);
    }

    @SelfDefinedAuth
    public void deleteService(SessionVo sessionVo, String serviceName) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "deleteService")) {
                // do nothing, permission already checked
            } else {
                if (AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
                    // do nothing, global admin already checked
                } else {
                    throw new GuardianException(403, "deleteService");
                }
            }
        }

        serviceDao.deleteService(serviceName);
    }

    @SelfDefinedAuth
    public void deleteServices(SessionVo sessionVo, List<String> serviceNames) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "deleteService")) {
                serviceDao.deleteServices(serviceNames);
            } else {

                for (String serviceName : serviceNames) {
                    if (!AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
                        throw new GuardianException(403, "deleteService");
                    }
                }

                serviceDao.deleteServices(serviceNames);
            }
        } else {
            serviceDao.deleteServices(serviceNames);
        }
    }

    @SelfDefinedAuth
    public void deleteAllServices(SessionVo sessionVo) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "deleteService")) {
                // do nothing, permission already checked
            } else {
                // No global-admin fallback here, since there is no single service name to check
                // against.
                throw new GuardianException(403, "deleteService");
            }
        }

        // Passes null as the service name to the DAO rather than calling a separate method.
        serviceDao.deleteService(null);
    }

    @SelfDefinedAuth
    public String getServiceConf(SessionVo sessionVo, String serviceName, String confKey) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // do nothing, read already checked
            } else {
                if (AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
                    // do nothing, global admin already checked
                } else {
                    throw new GuardianException(403, "readService");
                }
            }
        }
        // Returns whatever the DAO returns for the pair, unchanged.
        return serviceDao.getServiceConf(serviceName, confKey);
    }

    @SelfDefinedAuth
    public String getServiceType(SessionVo sessionVo, String serviceName) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // do nothing, read already checked
            } else {
                if (AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
                    // do nothing, global admin already checked
                } else {
                    throw new GuardianException(403, "readService");
                }
            }
        }
        return serviceDao.getServiceType(serviceName);
    }


    @SelfDefinedAuth
    public ServiceVo getService(SessionVo sessionVo, String serviceName) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // do nothing, read already checked
            } else {
                if (AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
                    // do nothing, global admin already checked
                } else {
                    throw new GuardianException(403, "readService");
                }
            }
        }
        return serviceDao.getService(serviceName, true);
    }

    @SelfDefinedAuth
    public List<ServiceVo> getAllServices(SessionVo sessionVo, boolean combineServiceHosts, boolean withConf) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // no further check, read already checked
            } else {
                // List-wide reads need readService outright; being global admin of one service is
                // not enough to list them.
                throw new GuardianException(403, "readService");
            }
        }

        return serviceDao.getAllServices(combineServiceHosts, withConf);
    }

    @SelfDefinedAuth
    public List<ServiceVo> getServicesByCluster(SessionVo sessionVo, String clusterName) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // no further check, read already checked
            } else {
                // As with getAllServices, only readService grants access, regardless of which
                // cluster is asked for.
                throw new GuardianException(403, "readService");
            }
        }

        return serviceDao.getServicesByCluster(clusterName, true);
    }

    @SelfDefinedAuth
    public List<String> getClusters(SessionVo sessionVo) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "readService")) {
                // no further check, read already checked
            } else {
                throw new GuardianException(403, "readService");
            }
        }
        return serviceDao.getClusters();
    }

    @SelfDefinedAuth
    public void deleteCluster(SessionVo sessionVo, String clusterName) throws GuardianException {
        if (!skipCheckAccessWithService) {
            // Cluster deletes need deleteService itself; there is no per-name admin fallback,
            // unlike deleteService.
            if (AuthUtil.checkAuthorized(sessionVo, "deleteService")) {
                serviceDao.deleteCluster(clusterName);
            } else {
                throw new GuardianException(403, "deleteService");
            }
        } else {
            serviceDao.deleteCluster(clusterName);
        }
    }

    @SelfDefinedAuth
    public void deleteAllClusters(SessionVo sessionVo) throws GuardianException {
        if (!skipCheckAccessWithService) {
            if (AuthUtil.checkAuthorized(sessionVo, "deleteService")) {
                // Passes null as the cluster name to the same DAO method that deleteCluster uses.
                serviceDao.deleteCluster(null);
            } else {
                throw new GuardianException(403, "deleteService");
            }
        } else {
            serviceDao.deleteCluster(null);
        }
    }
}
