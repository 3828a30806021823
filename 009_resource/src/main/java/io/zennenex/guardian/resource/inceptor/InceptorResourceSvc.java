/*
 * Sets up an Inceptor SQL service in the guardian and answers resource queries for it. initiate
 * grants a fixed set of default permissions under a metastore id and makes the configured hive
 * user a superuser, with global rights, a YARN SUBMIT grant and HDFS grants. It then seeds default
 * scheduler quota entries for three scheduler kinds and starts metastore sync. Resource lookups,
 * scheduler info and owner searches go to two managers, each created lazily on first use under the
 * instance lock. The constructor fixes the permission resource types, and initiate reads them to
 * decide whether to grant the DBLINK permission.
 */
package io.zennenex.guardian.resource.inceptor;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.params.ResourceOwnerFilterParams;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.plugins.common.inceptor.properties.InceptorSchedulerProps;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerMode;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerType;
import io.zennenex.guardian.plugins.common.inceptor.properties.SparkFairSchedulerProps;
import io.zennenex.guardian.plugins.common.inceptor.properties.SparkFurionSchedulerProps;
import io.zennenex.guardian.plugins.common.utils.PropUtils;
import io.zennenex.guardian.plugins.common.utils.QueueUtil;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.ResourceOwnerEntry;
import io.zennenex.guardian.resource.ResourceServiceManager;
import io.zennenex.guardian.resource.filter.CompositeResourceTypeFilter;
import io.zennenex.guardian.resource.filter.ResourceTypeFilter;
import io.zennenex.guardian.resource.inceptor.filter.ApplicationResourceTypeFilter;
import io.zennenex.guardian.resource.inceptor.filter.DbLinkResourceTypeFilter;
import io.zennenex.guardian.resource.inceptor.filter.GraphResourceTypeFilter;
import io.zennenex.guardian.resource.inceptor.hms.sync.HMSSyncService;
import io.zennenex.guardian.resource.yarn.YarnResourceMgr;
import io.zennenex.guardian.resource.yarn.YarnSchedulerXmlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on ResourceBaseService, which supplies the inherited serviceName, serviceType, configs
 * and permResourceTypes used throughout.
 */
public class InceptorResourceSvc extends ResourceBaseService {

    private static final Logger LOG = LoggerFactory.getLogger(InceptorResourceSvc.class);

    /**
     * Config keys handed to getSuperUser to find the hive service user.
     */
    private static final String HIVE_SERVER2_AUTHENTICATION = "hive.server2.authentication";
    private static final String KERBEROS_PRINCIPAL = "hive.server2.authentication.kerberos.principal";
    private static final String TABLE_OR_VIEW = "TABLE_OR_VIEW";
    private static final String DBLINK = "DBLINK";
    private static final String CREATE_PERMISSION = "CREATE";
    private static final String SELECT_PERMISSION = "SELECT";
    private static final String ADMIN_PERMISSION = "ADMIN";
    private static final String SUBMIT_PERMISSION = "SUBMIT";

    /**
     * Resource paths put the resource type first and the object name after it, so DEFAULT_DB means
     * table-or-view resources in database "default". GLOBAL has only the type.
     */
    private static final List<String> DEFAULT_DB = Arrays.asList(TABLE_OR_VIEW, "default");
    private static final List<String> SYSTEM_DB = Arrays.asList(TABLE_OR_VIEW, "system");
    private static final List<String> SYSTEM_DBLINK = Arrays.asList(DBLINK, "system_dblink");
    private static final List<String> GLOBAL = Collections.singletonList("GLOBAL");

    /**
     * Appended to the ResourceManager web address to build the scheduler info URL.
     */
    private static final String YARN_LIST_API_ENDPOINT = "/ws/v1/cluster/scheduler";
    private static final String YARN_RESOURCEMANAGER_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";

    /**
     * A single sync service instance shared by every instance of this class; each initiate
     * registers its own serviceName with it.
     */
    private static final HMSSyncService hmsSyncService = HMSSyncService.getInstance();

    /**
     * Null until the first call that needs it. destroy skips it while it is still null.
     */
    private InceptorResourceMgr inceptorResourceMgr;
    private MetastoreResourceMgr metastoreResourceMgr;
    /**
     * Set during initiate and used as the component id for every default permission grant.
     */
    private String metastoreId;

    public InceptorResourceSvc(String serviceType, String serviceName, String description,
                               Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        // Must come after the super call, because the filters read the inherited serviceType and
        // configs. It also has to finish before initiate, which checks permResourceTypes for
        // DBLINK.
        initiatePermResourceTypes();
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        // Creates the manager on the first lookup, so a service that is never queried never builds
        // one.
        initInceptorResourceMgrIfNeed();

        return inceptorResourceMgr.getInceptorResources(context);
    }

    public ResourceEntry getSchedulerType(Session session) throws GuardianException {
        initInceptorResourceMgrIfNeed();

        return inceptorResourceMgr.getSchedulerType(session);
    }

    public List<ResourceEntry> getInactiveSchedulerNodes(Session session) throws GuardianException {
        initInceptorResourceMgrIfNeed();

        return inceptorResourceMgr.getInactivePools(session);
    }

    @Override
    protected void initiate() throws GuardianException {
        // Null here means no hive user could be derived from the configs. In that case the
        // registrant is used as the hive user further down.
        String hiveUser = getSuperUser(configs, HIVE_SERVER2_AUTHENTICATION, KERBEROS_PRINCIPAL);
        final String serviceRegistrant = getServiceRegistrant();
        // The derived user is lowercased before it is compared. For example, a derived "Hive" with
        // registrant "hive" passes. Registrant "bob" fails with error 56024 unless bob is
        // whitelisted. A null registrant skips the check.
        if (hiveUser != null) {
            hiveUser = hiveUser.toLowerCase();
            if (serviceRegistrant != null
                    && !hiveUser.equals(serviceRegistrant) && !isRegistrantInWhiteList(serviceRegistrant)) {
                throw new GuardianException(56024, new String[]{serviceName, serviceType,
                        hiveUser, serviceRegistrant});
            }
        } else {
            hiveUser = serviceRegistrant;
        }

        metastoreId = configs.get("hive.metastore.service.id");
        // An empty or missing metastore id falls back to the service name, so grants are always
        // keyed by a non-null id.
        if (StringUtils.isEmpty(metastoreId)) {
            metastoreId = serviceName;
        }
        PermManager permManager = PermManager.getInstance();
        // grant public 'access' permission
        PermissionVo accessPermission = new PermissionVo(metastoreId, "GLOBAL", "ACCESS");
        EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
        permManager.grant(null, accessPermEntity);

        // grant public select permission for system_dblink
        if (permResourceTypes.contains(DBLINK)) {
            PermissionVo defaultDbLinkSelectPermission =
                    new PermissionVo(metastoreId, SYSTEM_DBLINK, SELECT_PERMISSION);
            EntityPermissionVo dbLinkSelectPermEntity =
                    EntityPermissionVo.RolePerm("public", defaultDbLinkSelectPermission);
            permManager.grant(null, dbLinkSelectPermEntity);
        }
        // grant admin 'admin' permission
        PermissionVo adminPermission = new PermissionVo(metastoreId, "GLOBAL", ADMIN_PERMISSION);
        EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("admin", adminPermission);
        permManager.grant(null, adminPermEntity);

        // The public role gets both SELECT and CREATE on the default database, but only SELECT on
        // the system database further down.
        PermissionVo defaultDBSelectPerm = new PermissionVo(metastoreId, DEFAULT_DB, SELECT_PERMISSION);
        EntityPermissionVo selectPermEntity = EntityPermissionVo.RolePerm("public", defaultDBSelectPerm);
        permManager.grant(null, selectPermEntity);
        PermissionVo defaultDBCreatePerm = new PermissionVo(metastoreId, DEFAULT_DB, CREATE_PERMISSION);
        EntityPermissionVo createPermEntity = EntityPermissionVo.RolePerm("public", defaultDBCreatePerm);
        permManager.grant(null, createPermEntity);

        PermissionVo systemDBSelectPerm = new PermissionVo(metastoreId, SYSTEM_DB, SELECT_PERMISSION);
        selectPermEntity = EntityPermissionVo.RolePerm("public", systemDBSelectPerm);
        permManager.grant(null, selectPermEntity);

        PermissionVo tdtCreatePerm = new PermissionVo(metastoreId, GLOBAL, CREATE_PERMISSION);
        EntityPermissionVo tdtCreatePermEntity = EntityPermissionVo.UserPerm("tdt", tdtCreatePerm);
        permManager.grant(null, tdtCreatePermEntity);

        // grant hiveuser all permissions
        if (StringUtils.isNotEmpty(hiveUser)) {
            ResourceServiceManager.addServiceSuperuser(hiveUser, "INCEPTOR", metastoreId);

            // 直接给 hive 用户默认添加全局 CREATE、ADMIN、SELECT权限。
            PermissionVo createPermission = new PermissionVo(metastoreId, GLOBAL, CREATE_PERMISSION);
            EntityPermissionVo createPermissionEntity = EntityPermissionVo.UserPerm(hiveUser, createPermission);
            permManager.grant(null, createPermissionEntity);

            // Reuses the global ADMIN permission object built above for the admin user.
            EntityPermissionVo adminPermissionEntity = EntityPermissionVo.UserPerm(hiveUser, adminPermission);
            permManager.grant(null, adminPermissionEntity);

            PermissionVo selectPermission = new PermissionVo(metastoreId, GLOBAL, SELECT_PERMISSION);
            EntityPermissionVo selectPermissionEntity = EntityPermissionVo.UserPerm(hiveUser, selectPermission);
            permManager.grant(null, selectPermissionEntity);

            // grant 'SUBMIT' permission on YARN queue
            String yarnServiceId = configs.get("yarn.service.id");
            String incompleteQueueName = configs.get("hive.yarn.queue");
            String queue = getCompleteQueueName(incompleteQueueName);
            if (queue == null) {
                LOG.error("Cannot obtain complete queue name from " + incompleteQueueName);
            } else {
                List<String> yarnQueueDataSource = new ArrayList<>();
                yarnQueueDataSource.add("QUEUE");
                // The queue path starts with the "QUEUE" type and is followed by the parts that
                // QueueUtil derives from the full queue name.
                yarnQueueDataSource.addAll(QueueUtil.toDataSource(queue));
                PermissionVo submitPermission = new PermissionVo(yarnServiceId, yarnQueueDataSource, SUBMIT_PERMISSION);
                EntityPermissionVo submitPermissionEntity =
                        EntityPermissionVo.UserPerm(hiveUser, submitPermission);
                permManager.grant(null, submitPermissionEntity);
            }

            // grant HDFS permissions
            String hdfsComponent = configs.get("hdfs.service.id");
            // HDFS grants need the hdfs service id. The hive user receives all HDFS permissions on
            // the warehouse and scratch directories.
            if (StringUtils.isNotEmpty(hdfsComponent)) {
                String warehouseDir = configs.get("hive.metastore.warehouse.dir");
                String scratchDir = configs.get("hive.exec.scratchdir");
                grantAllHdfsPerms(hiveUser, hdfsComponent, Arrays.asList(warehouseDir, scratchDir));
            }
        } else {
            LOG.warn("Service user is not defined in the configurations, grant permission failed");
        }

        // Pool setup errors are logged, not rethrown, so metastore sync below still starts when
        // quota setup fails.
        try {
            initSchedulerPools(serviceName, serviceRegistrant);
        } catch (GuardianException e) {
            LOG.error("Exception encountered when initializing inceptor scheduler pools", e);
        }

        hmsSyncService.startSync(serviceName, configs, true);
    }

    @Override
    protected void destroy() {
        // The manager exists only if a lookup or scheduler call ran earlier.
        if (inceptorResourceMgr != null) {
            inceptorResourceMgr.destroy();
        }
    }

    private void initiatePermResourceTypes() {
        // Starts from seven candidate types. The composite filter works on this list in place and
        // its return value is ignored, so the list has to be mutable, which Lists.newArrayList
        // provides.
        permResourceTypes = Lists.newArrayList(new String[] { "GLOBAL",
                TABLE_OR_VIEW, DBLINK, "FUNCTION", "QUEUE", "APPLICATION", "GRAPH" });

        ResourceTypeFilter resourceTypeFilter = new CompositeResourceTypeFilter(Arrays.asList(
                new ApplicationResourceTypeFilter(serviceType),
                new GraphResourceTypeFilter(serviceType, configs),
                new DbLinkResourceTypeFilter(configs)
        ));
        resourceTypeFilter.doFilter(permResourceTypes);
    }

    /**
     * Loads this service's existing quotas once and passes them to each initializer, so each
     * default entry is added only when it is absent. Any exception aborts the remaining
     * initializers, so a failure in the inceptor step also skips fair and furion. The exception is
     * logged here.
     */
    private void initSchedulerPools(String component, String superuser) throws GuardianException {
        QuotaManager quotaManager = QuotaManager.getInstance();
        QuotaFilterParams filter = new QuotaFilterParams.Builder().component(serviceName).build();
        try {
            List<QuotaVo> quotas = quotaManager.findQuota(null, filter);
            initInceptorSchedulerPool(component, superuser, quotas);
            initFairSchedulerPool(component, superuser, quotas);
            initFurionSchedulerPool(component, superuser, quotas);
        } catch (GuardianException e) {
            LOG.error("Exception encountered when initializing inceptor scheduler pools", e);
        }
    }

    /**
     * Each of the three entries is checked on its own against existingQuotas, using QuotaVo
     * equality. A null list means nothing exists yet, so all three are added. The superuser
     * parameter is not read.
     */
    private void initInceptorSchedulerPool(String component, String superuser, List<QuotaVo> existingQuotas)
            throws GuardianException {
        QuotaManager quotaManager = QuotaManager.getInstance();
        QuotaVo containerVo = new QuotaVo(component, SchedulerType.inceptor.schedulerName);
        if (existingQuotas == null || !existingQuotas.contains(containerVo)) {
            InceptorSchedulerProps props = new InceptorSchedulerProps();
            // The container quota names "default" as its default pool and furion as the Spark
            // scheduler mode.
            props.setSchedulerDefaultPool("default");
            props.setSparkSchedulerMode(SchedulerType.furion);
            containerVo.setProperties(PropUtils.props2Map(props));
            quotaManager.addQuota(null, containerVo);
        }

        QuotaVo propsVo = new QuotaVo(component, SchedulerType.inceptor.propertiesName);
        if (existingQuotas == null || !existingQuotas.contains(propsVo)) {
            Map<String, Object> props = new HashMap<>();
            // The properties entry also sets spark.scheduler.mode to furion, matching the
            // container entry.
            props.put("spark.scheduler.mode", "furion");
            propsVo.setProperties(props);
            quotaManager.addQuota(null, propsVo);
        }

        QuotaVo userQuotaVo = new QuotaVo(component, SchedulerType.inceptor.userQuotaName);
        if (existingQuotas == null || !existingQuotas.contains(userQuotaVo)) {
            quotaManager.addQuota(null, userQuotaVo);
        }
    }

    private void initFairSchedulerPool(String component, String superuser, List<QuotaVo> existingQuotas)
            throws GuardianException {
        QuotaManager quotaManager = QuotaManager.getInstance();

        // The production and test child pools are created only together with the container. If the
        // container already exists, missing children are not recreated.
        QuotaVo containerVo = new QuotaVo(component, SchedulerType.fair.schedulerName);
        if (existingQuotas == null || !existingQuotas.contains(containerVo)) {
            quotaManager.addQuota(null, containerVo);

            QuotaVo productionVo = new QuotaVo(component, Arrays.asList(SchedulerType.fair.schedulerName, "production"));
            SparkFairSchedulerProps fairProps = new SparkFairSchedulerProps();
            // production uses FAIR mode, weight 1, minShare 2. test uses FIFO mode, weight 2,
            // minShare 3.
            fairProps.setSchedulingMode(SchedulerMode.FAIR);
            fairProps.setWeight(1);
            fairProps.setMinShare(2);
            productionVo.setProperties(PropUtils.props2Map(fairProps));
            quotaManager.addQuota(null, productionVo);

            QuotaVo testVo = new QuotaVo(component, Arrays.asList(SchedulerType.fair.schedulerName, "test"));
            fairProps = new SparkFairSchedulerProps();
            fairProps.setSchedulingMode(SchedulerMode.FIFO);
            fairProps.setWeight(2);
            fairProps.setMinShare(3);
            testVo.setProperties(PropUtils.props2Map(fairProps));
            quotaManager.addQuota(null, testVo);
        }

        // The fair properties and user quota entries are added with no properties set.
        QuotaVo propsVo = new QuotaVo(component, SchedulerType.fair.propertiesName);
        if (existingQuotas == null || !existingQuotas.contains(propsVo)) {
            quotaManager.addQuota(null, propsVo);
        }

        QuotaVo userQuotaVo = new QuotaVo(component, SchedulerType.fair.userQuotaName);
        if (existingQuotas == null || !existingQuotas.contains(userQuotaVo)) {
            quotaManager.addQuota(null, userQuotaVo);
        }
    }

    /**
     * Seeds a furion pool tree of root with children default and system, then global defaults and
     * a user quota entry. Finally it grants queue rights on root to the superuser.
     */
    private void initFurionSchedulerPool(String component, String superuser,
                                         List<QuotaVo> existingQuotas) throws GuardianException {
        QuotaManager quotaManager = QuotaManager.getInstance();
        PermManager permManager = PermManager.getInstance();

        QuotaVo root = new QuotaVo(component, Arrays.asList(SchedulerType.furion.getSchedulerName(), "root"));
        // The child pools are created only when root is missing, just as with the fair container.
        // All three pools get weight 1.
        if (existingQuotas == null || !existingQuotas.contains(root)) {
            SparkFurionSchedulerProps rootProps = new SparkFurionSchedulerProps();
            rootProps.setWeight(1);
            root.setProperties(PropUtils.props2Map(rootProps));
            quotaManager.addQuota(null, root);

            QuotaVo defaultPool =
                    new QuotaVo(component, Arrays.asList(SchedulerType.furion.getSchedulerName(), "root", "default"));
            SparkFurionSchedulerProps defaultPoolProps = new SparkFurionSchedulerProps();
            defaultPoolProps.setWeight(1);
            defaultPool.setProperties(PropUtils.props2Map(defaultPoolProps));
            quotaManager.addQuota(null, defaultPool);

            QuotaVo systemPool =
                    new QuotaVo(component, Arrays.asList(SchedulerType.furion.getSchedulerName(), "root", "system"));
            SparkFurionSchedulerProps systemPoolProps = new SparkFurionSchedulerProps();
            systemPoolProps.setWeight(1);
            systemPool.setProperties(PropUtils.props2Map(systemPoolProps));
            quotaManager.addQuota(null, systemPool);
        }

        QuotaVo fsProps = new QuotaVo(component, SchedulerType.furion.getPropertiesName());
        if (existingQuotas == null || !existingQuotas.contains(fsProps)) {
            // The default pool is "default" and the permitted pools pattern is "*". Pool, session
            // and total quotas default to 1000 each.
            Map<String, Object> props = new HashMap<>();
            props.put("is.default.pool", "default");
            props.put("is.quota.default.permitted.pools", "*");
            props.put("is.quota.default.pool", 1000);
            props.put("is.quota.default.session", 1000);
            props.put("is.quota.default.total", 1000);
            fsProps.setProperties(props);
            quotaManager.addQuota(null, fsProps);
        }

        QuotaVo userProps = new QuotaVo(component, SchedulerType.furion.getUserQuotaName());
        if (existingQuotas == null || !existingQuotas.contains(userProps)) {
            quotaManager.addQuota(null, userProps);
        }

        // superuser here is the service registrant passed from initiate, not the hive user. The
        // grants are keyed by component, which is the service name, not metastoreId.
        if (StringUtils.isEmpty(superuser)) {
            LOG.warn("Service user is not defined in configurations, skip granting furion scheduler pool permissions");
        } else {
            // ADMIN and SUBMIT go on the QUEUE path "root", so the registrant holds rights on the
            // top of the furion tree.
            PermissionVo rootAdmin = new PermissionVo(component, Arrays.asList("QUEUE", "root"), ADMIN_PERMISSION);
            EntityPermissionVo epv =
                    new EntityPermissionVo(superuser, PrincipalType.USER, rootAdmin);
            permManager.grant(null, epv);

            PermissionVo rootSubmit = new PermissionVo(component, Arrays.asList("QUEUE", "root"), SUBMIT_PERMISSION);
            epv = new EntityPermissionVo(superuser, PrincipalType.USER, rootSubmit);
            permManager.grant(null, epv);
        }
    }

    /**
     * Returns the first YARN queue, in parser order, whose full name ends with the given name. For
     * example, "default" matches "root.default". It returns null when the address is unset, the
     * response is empty, the name is null or nothing matches.
     */
    private String getCompleteQueueName(String incompleteQueueName) throws GuardianException {
        String address = configs.get(YARN_RESOURCEMANAGER_WEBAPP_ADDRESS);
        String prefix = "http://";
        if (address != null && !address.isEmpty()) {
            String url = prefix + address + YARN_LIST_API_ENDPOINT;
            String stringResponse =
                    YarnResourceMgr.requestSchedulerInfo(url, null);
            if (StringUtils.isNotEmpty(stringResponse)) {
                YarnSchedulerXmlParser parser = new YarnSchedulerXmlParser(stringResponse);
                List<ResourceEntry> yarnQueueList = parser.getQueues();
                if (yarnQueueList != null) {
                    for (ResourceEntry queue : yarnQueueList) {
                        String fullname = queue.getFullName();
                        if (incompleteQueueName != null && fullname.endsWith(incompleteQueueName)) {
                            return fullname;
                        }
                    }
                }
            }
        } else {
            LOG.error("Yarn resourcemanager webapp address cannot be obtained");
            return null;
        }
        // Reached when the request returned nothing usable or no queue matched.
        return null;
    }

    /**
     * Owner searches go through the metastore manager, which is also created on first use.
     */
    public SearchResult<ResourceOwnerEntry> getResourceOwners(Session session, ResourceOwnerFilterParams params)
            throws GuardianException {
        initMetastoreResourceMgrIfNeed();

        return metastoreResourceMgr.getResourceOwners(session, params);
    }

    /**
     * Both lazy initializers lock on the instance, so concurrent first calls build only one
     * manager of each kind.
     */
    private synchronized void initInceptorResourceMgrIfNeed() throws GuardianException {
        if (inceptorResourceMgr == null) {
            inceptorResourceMgr = new InceptorResourceMgr(serviceName, configs);
        }
    }

    /**
     * Unlike the inceptor manager initializer, this one declares no checked exception.
     */
    private synchronized void initMetastoreResourceMgrIfNeed() {
        if (metastoreResourceMgr == null) {
            metastoreResourceMgr = new MetastoreResourceMgr(serviceName, configs);
        }
    }

}
