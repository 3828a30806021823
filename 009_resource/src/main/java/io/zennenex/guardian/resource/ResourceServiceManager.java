/*
 * Keeps a bounded, expiring cache of live resource-service objects keyed by service name, built by
 * reflection from a classpath properties file that maps upper-case service types to implementation
 * classes, with a dummy service as the fallback. Registration and lookups go through getService,
 * which checks the cache first and otherwise rebuilds the entry from the persisted ServiceVo held
 * by ServiceManager. Registration persists the service, then replaces and re-initiates the cached
 * instance when its configs, type or age call for it. The cache's removal listener destroys every
 * instance that leaves it, whether by eviction, replacement, invalidation or the shutdown hook.
 * Resource lookups run on a shared thread pool under a timeout, and several operations are limited
 * to YARN or Inceptor service classes.
 */
package io.zennenex.guardian.resource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.StatelessPagedResult;
import io.zennenex.guardian.common.model.query.params.ResourceOwnerFilterParams;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.ServiceManager;
import io.zennenex.guardian.core.manager.UserManager;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.resource.inceptor.InceptorResourceSvc;
import io.zennenex.guardian.resource.yarn.YarnResourceSvc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the class to manage registered services
 */
public class ResourceServiceManager {

    /**
     * Shared by the outer class and the nested callables for debug, warn and error output.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ResourceServiceManager.class);

    /**
     * Classpath resource whose keys are upper-case service types and whose values are fully
     * qualified ResourceBaseService subclass names.
     */
    private static final String RES_CLASS = "resource-service.property";
    /**
     * Milliseconds a single resource lookup may run before runTimedTask cancels it and throws
     * 56008.
     */
    private static final long LOOKUP_TIMEOUT = 15000L;
    /**
     * Milliseconds after which a re-registration rebuilds and re-initiates a cached service even
     * when its configs and type are unchanged.
     */
    private static final long INITIALIZATION_THRESHOLD = 30000L;

    /**
     * Used as the write-expiry of serviceStore, so every cached instance is rebuilt at least this
     * often.
     */
    public static final long SERVICE_CACHE_EXPIRE_TIME_IN_HOURS = 6L;

    /**
     * Registrants who may re-register a service owned by someone else; register compares the
     * lower-cased registrant against these entries.
     */
    static final Set<String> REGISTRY_WHITE_LIST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("admin", "guardian")));

    /**
     * Filled once by loadRegisteredResClazz; if the file is missing or unreadable it stays empty,
     * so every registration falls back to the dummy service and cache misses load nothing.
     */
    private Properties registeredResClazz;
    /**
     * Runs timed lookup tasks; created at the end of the constructor and never shut down here.
     */
    private ExecutorService executorService;

    /**
     * Persistence layer for ServiceVo records, the source of truth the cache is rebuilt from.
     */
    private ServiceManager sm;
    // cache for quick service validation and lookup
    Cache<String, ResourceBaseService> serviceStore;

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static ResourceServiceManager resourceServiceManager;

    /**
     * The order matters: properties and sm must exist, and the cache must be built, before
     * loadRegisteredServices calls register, which reads all three.
     */
    private ResourceServiceManager() throws GuardianException {
        loadRegisteredResClazz();

        sm = ServiceManager.getInstance();

        // Guava also calls this listener when put replaces a key, so overwriting a cached service
        // destroys the old instance.
        RemovalListener<String, ResourceBaseService> removalListener = new RemovalListener<String, ResourceBaseService>() {
            public void onRemoval(RemovalNotification<String, ResourceBaseService> notification) {
                ResourceBaseService service = notification.getValue();
                if (service != null) {
                    service.destroy();
                }
            }
        };
        // Holds at most 100 services; an entry expires one hour after its last access or six hours
        // after it was written, whichever comes first, and then goes through the removal listener.
        this.serviceStore = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterAccess(1, TimeUnit.HOURS)
            .expireAfterWrite(SERVICE_CACHE_EXPIRE_TIME_IN_HOURS, TimeUnit.HOURS)
            .removalListener(removalListener)
            .build();

        // Failures while loading services or creating superusers are only logged, so the singleton
        // is still created and later cache misses can load services on demand.
        try {
            LOG.info("Loading registered services...");
            loadRegisteredServices();

            // add the guardian superuser
            addServiceSuperuser("guardian", "guardian", "guardian");
            // add the guardian operation superuser
            addServiceSuperuser("guardian_op", "guardian operation", "guardian operation");
        } catch (GuardianException e) {
            // Only GuardianException is caught here; any other runtime exception propagates out of
            // getInstance.
            LOG.error("Error creating ResourceManager", e);
        }

        executorService = Executors.newCachedThreadPool();

        // invalidate all cached services on shutdown so that they get destroyed
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                serviceStore.invalidateAll();
            }
        };
        // Invalidating the whole cache on JVM exit routes each remaining service through the
        // removal listener, which calls destroy.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }

    /**
     * Synchronized lazy singleton, so concurrent first callers cannot build two managers and two
     * caches.
     */
    public static synchronized ResourceServiceManager getInstance() throws GuardianException {
        if (resourceServiceManager == null) {
            resourceServiceManager = new ResourceServiceManager();
        }

        return resourceServiceManager;
    }

    /**
     * create guardian superuser for service
     */
    public static void addServiceSuperuser(String username, String serviceType, String serviceName) throws GuardianException {
        // Generates a 20-character alphanumeric password from SecureRandom; it is only used if the
        // user does not exist yet, and an existing user keeps its password.
        String password = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
        addServiceSuperuser(username, password, serviceType, serviceName);
    }

    /**
     * Creates the user only when getUser reports it missing; any other lookup error is rethrown,
     * and an existing user is left untouched.
     */
    static void addServiceSuperuser(String username, String password, String serviceType, String serviceName) throws GuardianException {
        LOG.info("Add user {} for service {} of serviceType {}", username, serviceName, serviceType);

        UserManager userManager = UserManager.getInstance();
        UserVo user = new UserVo();
        user.setUserName(username);
        // The full name is derived from the service type, e.g. "guardian operation" gives
        // "guardian operation superuser".
        user.setFullName(serviceType.toLowerCase() + " superuser");
        user.setUserPassword(password);
        user.setUserDescription("Superuser for service " + serviceName);

        try {
            userManager.getUser(null, user);
        } catch (GuardianException e) {
            // 1005: user not found
            if (e.getReturnCode() == ErrorCodes.USER_NOT_FOUND) {
                // Another caller may create the same user between the lookup and this add, so
                // USER_ALREADY_EXIST is swallowed and every other error rethrown.
                try {
                    userManager.addUser(null, user);
                } catch (GuardianException ge) {
                    // 51015: user already exists
                    if (ge.getReturnCode() != ErrorCodes.USER_ALREADY_EXIST) {
                        throw ge;
                    }
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Public registration always persists to the database; only startup loading uses
     * storeToDB=false.
     */
    public boolean register(Session session, String serviceType, String serviceName, String description, Map<String, String> configs) throws GuardianException {
        return register(session, serviceType, serviceName, description, configs, true);
    }

    /**
     * Returns whether registration went ahead; a new service with a null session is rejected with
     * false rather than an exception, while an existing service is always updated when the session
     * is null.
     */
    private boolean register(Session session, String serviceType, String serviceName, String description, Map<String, String> configs, boolean storeToDB) throws GuardianException {
        // This call can load the service from persistence into the cache, so a service persisted
        // but not yet cached still counts as existing.
        ResourceBaseService service = getService(serviceType, serviceName);

        boolean registrationAllowed = false;
        // should use session's value to check
        String registrant = session == null ? null : getRegistrant(session);
        // Ownership rule: with a session, re-registering is refused with 56026 unless the recorded
        // owner is null, matches the registrant ignoring case, or the registrant is whitelisted.
        if (service != null) {
            // when session is null, it is called by initializing registered services, thus allowed to register
            if (session != null && service.getServiceRegistrant() != null && !registrant.equalsIgnoreCase(service.getServiceRegistrant())
                && !REGISTRY_WHITE_LIST.contains(registrant.toLowerCase())) {
                LOG.warn("User {} is not allowed to re-register service [serviceType={}, serviceName={}, owner={}]",
                    registrant, serviceType, serviceName, service.getServiceRegistrant());
                throw new GuardianException(56026,
                    new String[] {serviceName, serviceType, service.getServiceRegistrant()});
            }

            LOG.info("Update registered service [serviceType={}, serviceName={}, serviceRegistrant={}]",
                serviceType, serviceName, registrant);
            registrationAllowed = true;
        } else if (session != null) {
            LOG.info("Register new service [serviceType={}, serviceName={}, serviceRegistrant={}]",
                serviceType, serviceName, registrant);
            registrationAllowed = true;
        } else {
            LOG.warn("Cannot register a service with a null session!");
        }

        // When configs is not null, the caller's map is modified in place by the put and remove
        // below.
        if (registrationAllowed) {
            if (configs == null) {
                configs = new HashMap<>();
            }
            if (session != null) {
                // The owner is stored inside the configs, so a change of registrant also counts as
                // a config change in registerInternal.
                configs.put("service.registrant", registrant);
            }
            // The register host is taken out of the configs so that it does not take part in the
            // config comparison and is persisted only as the service host.
            String registerHost = configs.remove("service.register.host");

            registerInternal(session, service, registerHost, serviceType, serviceName, description, configs, storeToDB);
        }

        return registrationAllowed;
    }

    /**
     * Resolves the implementation class for the type, persists the ServiceVo when storeToDB is
     * set, then rebuilds the cached instance if needed; any reflective failure or unmapped type
     * falls back to registerDummyService.
     */
    private void registerInternal(Session session, ResourceBaseService service, String registerHost, String serviceType, String serviceName, String description, Map<String, String> configs, boolean storeToDB)
        throws GuardianException {
        // register resource service
        String clazzString = (String) registeredResClazz.get(serviceType.toUpperCase());
        if (clazzString == null) {
            LOG.warn("The resource class related to the service type {} is not defined, use dummy class instead", serviceType.toUpperCase());
            registerDummyService(session, service, serviceType, serviceName, description, configs, storeToDB);
        } else {
            try {
                Class<?> clazz = Class.forName(clazzString);
                // Computed before persisting so that unchanged configs are left off the ServiceVo;
                // a null service always counts as updated, which also keeps the
                // service.getInitializedTime() call below from running on null.
                boolean confUpdated = service == null || !Objects.equals(service.getConfigs(), configs);
                if (ResourceBaseService.class.isAssignableFrom(clazz)) {
                    if (storeToDB) {
                        // persist service
                        ServiceVo serviceVo = new ServiceVo();
                        serviceVo.setServiceName(serviceName);
                        serviceVo.setServiceType(serviceType);
                        serviceVo.setDescription(description);
                        // A registration marks the service ONLINE with a fresh heartbeat and a
                        // zero offline timestamp.
                        serviceVo.setServiceStatus(ServiceVo.ServiceStatus.ONLINE);
                        serviceVo.setLastHeartbeatTimestamp(System.currentTimeMillis());
                        serviceVo.setOfflineTimestamp(0L);
                        if (registerHost != null) {
                            serviceVo.setServiceHosts(Collections.singletonList(registerHost));
                        }
                        if (confUpdated) {
                            serviceVo.setConfigs(configs);
                        }
                        sm.storeService(session, serviceVo);
                    }

                    // update serviceVo to serviceStore
                    long currentTime = System.currentTimeMillis();
                    // Example: a service initialized at time t and re-registered at t+20000 ms
                    // with equal configs and type is kept; at t+31000 ms it is rebuilt because
                    // 31000 exceeds INITIALIZATION_THRESHOLD.
                    if (confUpdated ||
                        (currentTime - service.getInitializedTime()) > INITIALIZATION_THRESHOLD ||
                        !StringUtils.equalsIgnoreCase(serviceType, service.getServiceType())) {
                        // * if configs are updated, re-init the service on this server
                        // * if the service has been initialized for a long time, re-init to avoid previous failure
                        // * if the service with the same service name but a different service type has been registered,
                        // remove previous one and initialize the new one

                        Constructor<?> constructor = clazz.getConstructor(String.class, String.class, String.class, Map.class);
                        // Every implementation class needs a public (serviceType, serviceName,
                        // description, configs) constructor; without one, NoSuchMethodException
                        // sends the registration to the dummy fallback.
                        service = (ResourceBaseService) constructor.newInstance(serviceType, serviceName, description, configs);
                        service.setInitializedTime(currentTime);
                        // The put happens before initiate, so the previous instance is already
                        // replaced (and destroyed by the removal listener) when the new one
                        // starts.
                        serviceStore.put(serviceName, service);

                        service.initiate();
                    }
                } else {
                    LOG.error("Resource service class must be the subclass of ResourceBaseService, use dummy class instead");
                    registerDummyService(session, service, serviceType, serviceName, description, configs, storeToDB);
                }
            } catch (ReflectiveOperationException e) {
                LOG.error("Class {} not found or cannot creates a new instance of this class, use dummy class instead", clazzString, e);
                registerDummyService(session, service, serviceType, serviceName, description, configs, storeToDB);
            }
        }
    }

    /**
     * Deletes from persistence first; if that throws, the cached instance stays. Invalidation then
     * destroys the cached instance through the removal listener.
     */
    public void remove(Session session, String serviceType, String serviceName) throws GuardianException {
        sm.deleteService(session, serviceName);
        serviceStore.invalidate(serviceName);
    }

    /**
     * A null or empty list returns without touching persistence or the cache.
     */
    public void remove(Session session, List<String> serviceNames) throws GuardianException {
        if (CollectionUtils.isEmpty(serviceNames)) {
            return;
        }
        sm.deleteServices(session, serviceNames);

        for (String serviceName : serviceNames) {
            serviceStore.invalidate(serviceName);
        }
    }

    /**
     * Always fetches every service from ServiceManager with a null session and filters afterwards;
     * without full configs only hive.metastore.service.id is fetched, because the permission
     * mapping below needs it.
     */
    public List<ServiceVo> listServices(Session session, boolean withConf) throws GuardianException {
        List<ServiceVo> services = withConf ? sm.getAllServicesWithConf(null, true) :
            sm.getAllServicesWithSpecifiedConfs(null, true, Collections.singletonList("hive.metastore.service.id"));
        // A null session or user "admin" sees every service; configs are stripped when not
        // requested.
        if (session == null || "admin".equals(session.getUserId())) {
            if (!withConf) {
                for (ServiceVo service : services) {
                    service.setConfigs(null);
                }
            }

            return services;
        }

        PermManager pm = PermManager.getInstance();
        // Built from the same list being filtered, so each Inceptor or Slipstream service resolves
        // to its metastore id.
        Map<String, String> serviceMapping = toServicesMapping(services);
        Iterator<ServiceVo> it = services.iterator();
        while (it.hasNext()) {
            ServiceVo service = it.next();
            // if no mapping info exists, permComponent is just as the service name
            final String permissionComponent = serviceMapping.getOrDefault(service.getServiceName(), service.getServiceName());
            PermissionVo adminPerm =
                new PermissionVo(permissionComponent, Collections.singletonList("GLOBAL"), "ADMIN");
            PermissionVo accessPerm =
                new PermissionVo(permissionComponent, Collections.singletonList("GLOBAL"), "ACCESS");
            // The service is kept when the user holds either GLOBAL ADMIN or GLOBAL ACCESS on the
            // component; otherwise the iterator removes it from the returned list.
            if (!pm.checkAnyAccess(session.getUserId(), Arrays.asList(adminPerm, accessPerm))) {
                it.remove();
            } else if (!withConf) {
                service.setConfigs(null);
            }
        }
        return services;
    }

    /**
     * Access check comes first: unless ServiceManager skips checks, the caller needs admin access
     * on the service or the readService permission, otherwise 403.
     */
    public List<String> lookupPermResourceTypes(Session session, String serviceType, String serviceName) throws GuardianException {
        if (!sm.isSkipCheckAccessWithService() && !AuthUtil.checkAdminAccess(session, serviceName) &&
            !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", "readService")) {
            throw new GuardianException(403, new String[]{"readService"});
        }
        if (StringUtils.isEmpty(serviceName)) {
            throw new GuardianException(55006, new String[]{"service name"});
        }

        // A null result means neither the cache nor persistence could supply a usable instance,
        // which is reported as 56001.
        ResourceBaseService service = getService(serviceType, serviceName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[] {serviceType, serviceName});
        }

        return service.getPermResourceTypes();
    }

    /**
     * No permission check here; the lookup runs on the executor and is bounded by LOOKUP_TIMEOUT
     * (15000 ms).
     */
    public List<ResourceEntry> lookupResource(String serviceType, String serviceName, ResourceLookupContext context)
        throws GuardianException {
        ResourceBaseService service = getService(serviceType, serviceName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[]{serviceType, serviceName});
        }

        LookupCallable lookupCallable = new LookupCallable(service, context);
        return runTimedTask(lookupCallable, LOOKUP_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Only YARN services can refresh queues; any other type gives 56021.
     */
    public void refreshYarnQueues(Session session, String serviceType, String serviceName) throws GuardianException {
        ResourceBaseService service = getService(serviceType, serviceName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[]{serviceType, serviceName});
        }

        if (service instanceof YarnResourceSvc) {
            ((YarnResourceSvc) service).refreshQueue(session);
        } else {
            throw new GuardianException(56021,
                new String[]{"the requested service is not a YARN service"});
        }
    }

    /**
     * The type is fixed to "YARN", so a service of another type under this name fails the type
     * check and is reported as not found.
     */
    public String genYarnSchedulerXmlConf(Session session, String yarnName, String fileName) throws GuardianException {
        ResourceBaseService service = getService("YARN", yarnName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[]{"YARN", yarnName});
        }

        if (service instanceof YarnResourceSvc) {
            return ((YarnResourceSvc) service).genXmlConf(session, fileName);
        } else {
            throw new GuardianException(56028,
                new String[]{"the requested service is not a YARN service"});
        }
    }

    /**
     * Only YARN and Inceptor service classes have a scheduler; others give 56023.
     */
    public ResourceEntry getSchedulerType(Session session, String serviceType, String serviceName) throws GuardianException {
        ResourceBaseService service = getService(serviceType, serviceName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[]{serviceType, serviceName});
        }

        if (service instanceof YarnResourceSvc) {
            return ((YarnResourceSvc) service).getSchedulerType(session);
        } else if (service instanceof InceptorResourceSvc) {
            return ((InceptorResourceSvc) service).getSchedulerType(session);
        } else {
            throw new GuardianException(56023,
                new String[]{"the requested service does not support scheduler"});
        }
    }

    /**
     * Same type dispatch as getSchedulerType, returning the scheduler nodes the service reports as
     * inactive.
     */
    public List<ResourceEntry> getInactiveSchedulerNodes(Session session, String serviceType, String serviceName) throws GuardianException {
        ResourceBaseService service = getService(serviceType, serviceName);
        if (service == null) {
            throw new GuardianException(56001,
                new String[]{serviceType, serviceName});
        }

        if (service instanceof YarnResourceSvc) {
            return ((YarnResourceSvc) service).getInactiveSchedulerNodes(session);
        } else if (service instanceof InceptorResourceSvc) {
            return ((InceptorResourceSvc) service).getInactiveSchedulerNodes(session);
        } else {
            throw new GuardianException(56023,
                new String[]{"the requested service does not support scheduler"});
        }
    }

    /**
     * Reads the type from persistence rather than the cache; an empty requested type accepts any
     * stored type, while a different non-empty one gives 56001.
     */
    public ServiceVo getEffectiveServiceName(Session session, String serviceType, String serviceName) throws GuardianException {
        String actualServiceType = sm.getServiceType(session, serviceName);
        if (StringUtils.isEmpty(actualServiceType)
            || (StringUtils.isNotEmpty(serviceType) && !serviceType.equalsIgnoreCase(actualServiceType))) {
            throw new GuardianException(56001,
                new String[] {serviceType, serviceName});
        }

        // Example: Inceptor service "inceptor1" with metastore id "hms1" returns
        // ServiceVo(INCEPTOR, "hms1"); without the id it returns its own name.
        if ("INCEPTOR".equalsIgnoreCase(actualServiceType)
            || "SLIPSTREAM".equalsIgnoreCase(actualServiceType)) {
            String metastoreId = sm.getServiceConf(session, serviceName, "hive.metastore.service.id");
            if (StringUtils.isNotEmpty(metastoreId)) {
                return new ServiceVo(actualServiceType, metastoreId);
            }
        }

        return new ServiceVo(actualServiceType, serviceName);
    }

    /**
     * Mapping from service name to the name its permissions are kept under, as built by
     * toServicesMapping.
     */
    public Map<String, String> getServicesMapping(Session session) throws GuardianException {
        List<ServiceVo> serviceVos = sm.getAllServicesWithSpecifiedConfs(session, true,
            Collections.singletonList("hive.metastore.service.id"));
        return toServicesMapping(serviceVos);
    }

    /**
     * Each service maps to its own name except Inceptor and Slipstream services with a non-empty
     * metastore id, which map to that id; a null list gives an empty map, and a repeated name
     * keeps the last entry.
     */
    private Map<String, String> toServicesMapping(List<ServiceVo> serviceVos) {
        HashMap<String, String> mapper = new HashMap<>();
        if (serviceVos != null) {
            for (ServiceVo serviceVo : serviceVos) {
                String serviceType = serviceVo.getServiceType();
                if (StringUtils.isEmpty(serviceType)) {
                    // If all services have service type, this branch will not be used
                    mapper.put(serviceVo.getServiceName(), serviceVo.getServiceName());
                } else if (serviceType.equalsIgnoreCase("INCEPTOR") ||
                    serviceType.equalsIgnoreCase("SLIPSTREAM")) {
                    String hmsId = serviceVo.getConfigs() == null ? null :
                        serviceVo.getConfigs().get("hive.metastore.service.id");
                    if (StringUtils.isNotEmpty(hmsId)) {
                        mapper.put(serviceVo.getServiceName(), hmsId);
                    } else {
                        mapper.put(serviceVo.getServiceName(), serviceVo.getServiceName());
                    }
                } else {
                    mapper.put(serviceVo.getServiceName(), serviceVo.getServiceName());
                }
            }
        }
        return mapper;
    }

    /**
     * Mirrors registerInternal with GuardianDummyService and a ServiceVo that sets no status,
     * heartbeat or host.
     */
    private void registerDummyService(Session session, ResourceBaseService service, String serviceType, String serviceName, String description, Map<String, String> configs, boolean storeToDB)
        throws GuardianException {
        // As in registerInternal, a null service counts as updated, so the age and type checks
        // below are only reached for a cached service.
        boolean confUpdated = service == null || !Objects.equals(service.getConfigs(), configs);
        if (storeToDB) {
            // persist service
            ServiceVo dummyService = new ServiceVo();
            dummyService.setServiceName(serviceName);
            dummyService.setServiceType(serviceType);
            dummyService.setDescription(description);
            if (confUpdated) {
                dummyService.setConfigs(configs);
            }
            sm.storeService(session, dummyService);
        }

        // update serviceVo to serviceStore
        long currentTime = System.currentTimeMillis();
        if (confUpdated ||
            (currentTime - service.getInitializedTime()) > INITIALIZATION_THRESHOLD ||
            !StringUtils.equalsIgnoreCase(serviceType, service.getServiceType())) {
            // * if configs are updated, re-init the service on this server
            // * if the service has been initialized for a long time, re-init to avoid previous failure
            // * if the service with the same service name but a different service type has been registered,
            // remove previous one and initialize the new one

            service = new GuardianDummyService(serviceType, serviceName, description, configs);
            service.setInitializedTime(currentTime);
            serviceStore.put(serviceName, service);

            service.initiate();
        }
    }

    /**
     * Reads the type-to-class mapping once at construction; changes to the file need a new manager
     * to take effect.
     */
    private void loadRegisteredResClazz() {
        LOG.debug("loading registered resource class from {}", RES_CLASS);

        registeredResClazz = new Properties();
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(RES_CLASS)) {
            if (inputStream != null) {
                registeredResClazz.load(inputStream);
            } else {
                LOG.error("Property file {} storing resource classes is not found", RES_CLASS);
            }
        } catch (IOException e) {
            LOG.error("Loading {} to properties failed", RES_CLASS, e);
        }
    }

    /**
     * Re-registers each persisted service with a null session and storeToDB=false, so nothing is
     * written back and the ownership check does not apply; a failing service is logged and skipped
     * so the rest still load.
     */
    private void loadRegisteredServices() throws GuardianException {
        List<ServiceVo> registeredServices = sm.getAllServicesWithConf(null, false);
        if (!registeredServices.isEmpty()) {
            for (ServiceVo service : registeredServices) {
                try {
                    register(null, service.getServiceType(), service.getServiceName(), service.getDescription(), service.getConfigs(), false);
                } catch (Exception e) {
                    LOG.error("Exception encountered when loading registered service: " + service.getServiceName() + ", skip loading", e);
                }
            }
        }
    }

    /**
     * Returns the cached instance, or builds one from the persisted ServiceVo and caches it;
     * returns null when the service is unknown, its type has no class mapping, the class is
     * unusable, or lookup fails.
     */
    private ResourceBaseService getService(String serviceType, String serviceName) throws GuardianException {
        // Upper-cased here to match the keys of registeredResClazz; a null type stays null and
        // disables the type check.
        serviceType = StringUtils.upperCase(serviceType);
        ResourceBaseService service = serviceStore.getIfPresent(serviceName);
        if (service != null) {
            // A cache hit with a different type throws 56001 straight to the caller.
            assertServiceTypeEquals(serviceType, service.getServiceType(), serviceName);
        } else {
            LOG.warn("Service [serviceType={}, serviceName={}] not found in serviceStore, search persistence layer",
                serviceType, serviceName);

            // Everything in this block, including the 56001 thrown by assertServiceTypeEquals, is
            // caught below and turns into a null result.
            try {
                ServiceVo serviceVo = sm.getService(null, serviceName);
                if (serviceVo == null) {
                    LOG.warn("Service [serviceType={}, serviceName={}] not found in persistence layer, service is not registered",
                        serviceType, serviceName);
                } else {
                    assertServiceTypeEquals(serviceType, serviceVo.getServiceType(), serviceName);

                    // load this service to eviction cache
                    serviceType = StringUtils.upperCase(serviceVo.getServiceType());
                    LOG.info("Load service [serviceType={}, serviceName={}] from persistence layer to serviceStore",
                        serviceType, serviceName);
                    String clazzString = (String) registeredResClazz.get(serviceType);
                    if (clazzString == null) {
                        LOG.warn("The resource class related to the service type {} is not defined, abort loading", serviceType);
                    } else {
                        Class<?> clazz = Class.forName(clazzString);
                        if (ResourceBaseService.class.isAssignableFrom(clazz)) {
                            Constructor<?> constructor = clazz.getConstructor(String.class, String.class, String.class, Map.class);
                            service = (ResourceBaseService) constructor.newInstance(serviceType, serviceName, serviceVo.getDescription(), serviceVo.getConfigs());

                            // The instance is cached here without initiate or setInitializedTime;
                            // register is what calls initiate.
                            serviceStore.put(serviceName, service);
                        } else {
                            LOG.error("Resource service class must be the subclass of ResourceBaseService, abort loading");
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("Exception occurred when search service in persistence layer, abort loading", e);
            }
        }

        return service;
    }

    /**
     * Blocks the caller for at most the given time and converts every failure into a
     * GuardianException: 56007 for interruption or task failure, 56008 for timeout.
     */
    private <T> T runTimedTask(Callable<T> callable, long time, TimeUnit unit)
        throws GuardianException {
        Future<T> future = executorService.submit(callable);
        try {
            return future.get(time, unit);
        } catch (InterruptedException | ExecutionException e) {
            LOG.warn("Execute callable task failed.");
            LOG.warn("Caused by: ", e);
            //extract Internal exception
            Throwable cause = e.getCause();
            while (cause instanceof GuardianException) {
                cause = cause.getCause();
            }
            String errorMsg = "Empty error message";
            if (cause != null && cause.getMessage() != null) {
                // Only the first line of the cause message is kept, e.g. "Connection refused\n\tat
                // ..." becomes "Connection refused".
                int index = cause.getMessage().indexOf('\n');
                if (index != -1) {
                    errorMsg = cause.getMessage().substring(0, index);
                } else {
                    errorMsg = cause.getMessage();
                }
            }

            throw new GuardianException(56007,
                e, new String[]{errorMsg});
        } catch (TimeoutException e) {
            LOG.warn("Execute callable task timeout");
            LOG.warn("Caused by ", e);
            // Cancelling with interrupt stops the worker thread from holding the pool after the
            // caller has given up, provided the lookup responds to interruption.
            future.cancel(true);

            // Reports the limit as given, e.g. "15000" and "MILLISECONDS" for lookups.
            throw new GuardianException(56008,
                e, new String[]{String.valueOf(time), String.valueOf(unit)});
        }
    }

    /**
     * Lower-cases the user id and keeps the part before the first '/', e.g. "HDFS/host1" becomes
     * "hdfs" and "admin" stays "admin"; the session must carry a user id.
     */
    private static String getRegistrant(Session session) {
        String registrant = session.getUserId().toLowerCase();
        int index = registrant.indexOf('/');
        if (index != -1) {
            registrant = registrant.substring(0, index);
        }
        return registrant;
    }

    /**
     * Checks run in this order: access, then a non-empty datasource list, then non-negative
     * paging, then an Inceptor service; only then is the owner search delegated.
     */
    public SearchResult<ResourceOwnerEntry> searchResourceOwners(Session session, ResourceOwnerFilterParams params) throws GuardianException {
        if (!sm.isSkipCheckAccessWithService() &&
            !AuthUtil.checkAdminAccess(session, params.getServiceName()) &&
            !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", "readService")) {
            throw new GuardianException(403, new String[]{"readService"});
        }

        if (CollectionUtils.isEmpty(params.getDatasource())) {
            throw new GuardianException(55008, new String[]{String.valueOf(params.getDatasource()), "dataSource"});
        } else if (params.getPageSize() < 0 || params.getPageNumber() < 0) {
            throw new GuardianException(55008, new String[]{"lower than 0", "pageSize or pageNumber"});
        }

        ResourceBaseService service = getService(params.getServiceType(), params.getServiceName());
        if (service == null) {
            throw new GuardianException(56001,
                new String[] {params.getServiceType(), params.getServiceName()});
        }
        if (!(service instanceof InceptorResourceSvc)) {
            throw new GuardianException(56041,
                new String[]{params.getDatasource().toString()});
        }
        // when pageNumber or pageSize is 0, return empty result
        if (params.getPageSize() == 0 || params.getPageNumber() == 0) {
            return new StatelessPagedResult();
        }

        return ((InceptorResourceSvc) service).getResourceOwners(session, params);
    }

    /**
     * Case-insensitive; an empty or null expected type accepts any actual type, and a mismatch
     * gives 56001 as if the service did not exist.
     */
    private static void assertServiceTypeEquals(String expected, String actual, String serviceName) throws GuardianException {
        if (StringUtils.isNotEmpty(expected) && !expected.equalsIgnoreCase(actual)) {
            throw new GuardianException(56001, new String[] {expected, serviceName});
        }
    }

    /**
     * Wraps a call to a service so that errors are logged and, at debug level, queue wait and run
     * time are measured; subclasses supply actualCall and a toString for the logs.
     */
    abstract class TimedCallable<T> implements Callable<T> {
        final ResourceBaseService svc;
        final Date creation; // for logging

        TimedCallable(ResourceBaseService svc) {
            this.svc = svc;
            // Taken on the submitting thread, so start minus creation is the time spent queued in
            // the executor.
            this.creation = new Date();
        }

        /**
         * Example at debug level: created at 100 ms, started at 130 ms and finished at 180 ms logs
         * a wait time of 30 ms and an execution time of 50 ms.
         */
        @Override
        public T call() throws Exception {
            Date start = null;
            if (LOG.isDebugEnabled()) {
                start = new Date();
                LOG.debug("TimedCallable: {}", this);
            }
            try {
                return actualCall();
            } catch (Exception e) {
                LOG.error("TimedCallable.call: Error: {}", e);
                // Rethrown after logging so that future.get reports it as an ExecutionException,
                // which runTimedTask unwraps into its error message.
                throw e;
            } finally {
                if (LOG.isDebugEnabled()) {
                    Date finish = new Date();
                    long waitTime = start.getTime() - creation.getTime();
                    long executionTime = finish.getTime() - start.getTime();
                    LOG.debug(String.format("TimedCallable: %s: wait time[%d ms], execution time [%d ms]",
                        toString(), waitTime, executionTime));
                }
            }
        }
        
        abstract T actualCall() throws GuardianException;
    }


    /**
     * Runs one ResourceBaseService.lookupResource call for lookupResource under the executor
     * timeout.
     */
    class LookupCallable extends TimedCallable<List<ResourceEntry>> {
        final ResourceLookupContext context;

        LookupCallable(ResourceBaseService svc, ResourceLookupContext context) {
            super(svc);
            this.context = context;
        }

        /**
         * Used by the debug logs in TimedCallable.call to identify the lookup context and service
         * name.
         */
        public String toString() {
            return String.format("lookup resource[%s] for service[%s], ", context.toString(), svc.getServiceName());
        }

        public List<ResourceEntry> actualCall() throws GuardianException {
            return svc.lookupResource(context);
        }
    }
}
