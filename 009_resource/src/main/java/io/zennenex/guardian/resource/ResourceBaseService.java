package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;

/**
 * Common base for pluggable resource services. It holds the name, type, description and configs,
 * and declares the hooks each service must supply: connection test, resource lookup and
 * initiation. It also offers helpers that subclasses use during initiation. These helpers resolve
 * the registrant or superuser from configs and grant default GLOBAL or per-path HDFS permissions
 * through the shared permission manager.
 */
public abstract class ResourceBaseService{
    protected static final String ADMIN_PERMISSION = "ADMIN";

    protected String serviceType;
    protected String serviceName;
    protected String description;
    /**
     * Package-private accessors, so only classes in this package can read or stamp it.
     */
    private long initializedTime;
    protected Map<String, String> configs;
    /**
     * Not set in this class; it stays null until a subclass fills it.
     */
    protected List<String> permResourceTypes;

    public ResourceBaseService(String serviceType, String serviceName, String description, Map<String, String> configs) {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
        this.description = description;
        this.configs = configs;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, String> configs) {
        this.configs = configs;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    long getInitializedTime() {
        return initializedTime;
    }

    void setInitializedTime(long initializedTime) {
        this.initializedTime = initializedTime;
    }

    public List<String> getPermResourceTypes() {
        return permResourceTypes;
    }

    protected String getServiceRegistrant() {
        String serviceRegistrant = null;
        if (configs != null) {
            serviceRegistrant = configs.get("service.registrant");
            if (serviceRegistrant != null) {
                // Lower-cased so that later grants and whitelist checks do not depend on how the
                // name was typed.
                serviceRegistrant = serviceRegistrant.toLowerCase();
            }
        }
        return serviceRegistrant;
    }

    public abstract boolean connectionTest() throws GuardianException;

    /**
     * lookup resource according to ResourceLookupContext.
     */
    public abstract List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException;

    /**
     * Resource initialization process, go into service-specific initialization procedure.
     */
    protected abstract void initiate() throws GuardianException;

    /**
     * Resource destroy process; does nothing by default.
     */
    protected void destroy() {
    }

    /**
     * get admin user according to configs
     */
    protected static String getSuperUser(
            Map<String, String> configs,
            String authenticationKey,
            String principalKey
    ) {
        String authType = configs.get(authenticationKey);
        String username;
        if (authType != null && authType.equalsIgnoreCase("kerberos")) {
            // Keeps the part of the principal before the first slash: "hdfs/host@REALM" yields
            // "hdfs". A principal with no slash, such as "hdfs@REALM", is returned whole.
            username = configs.get(principalKey).split("/")[0];
        } else {
            // Any auth type other than Kerberos, including a missing one, uses the startup user
            // key instead.
            username = configs.get("service.startup.user");
        }
        return username;
    }

    protected boolean isRegistrantInWhiteList(String registrant) {
        // The name is lower-cased before the lookup, so it only matches whitelist entries stored
        // in lower case.
        return registrant != null && ResourceServiceManager.REGISTRY_WHITE_LIST.contains(registrant.toLowerCase());
    }

    /**
     * Grants GLOBAL ACCESS to the role "public" and GLOBAL ADMIN to the user "admin". If a
     * registrant is configured, it also makes the registrant a superuser of this service and gives
     * it ADMIN too.
     */
    protected void defaultInitializationProcedure(String superuserPassword) throws GuardianException {
        String serviceRegistrant = getServiceRegistrant();

        PermManager permManager = PermManager.getInstance();

        PermissionVo accessPermission = new PermissionVo(serviceName, "GLOBAL", "ACCESS");
        EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
        permManager.grant(null, accessPermEntity);

        PermissionVo adminPermission = new PermissionVo(serviceName, "GLOBAL", "ADMIN");
        EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("admin", adminPermission);
        permManager.grant(null, adminPermEntity);

        if (!StringUtils.isEmpty(serviceRegistrant)) {
            // An empty password picks the overload without one; otherwise the password is passed
            // along.
            if (StringUtils.isEmpty(superuserPassword)) {
                ResourceServiceManager.addServiceSuperuser(serviceRegistrant, serviceType, serviceName);
            } else {
                ResourceServiceManager.addServiceSuperuser(serviceRegistrant, superuserPassword,serviceType, serviceName);
            }
            adminPermEntity = EntityPermissionVo.UserPerm(serviceRegistrant, adminPermission);
            permManager.grant(null, adminPermEntity);
        }

    }

    /**
     * Gives one user four grants on each non-empty path: READ, WRITE, EXECUTE and ADMIN. It does
     * nothing when the component is empty or the list is null or empty.
     */
    protected void grantAllHdfsPerms(String user, String hdfsComponent, List<String> paths) throws GuardianException {
        if (StringUtils.isEmpty(hdfsComponent) || paths == null || paths.isEmpty()) {
            return;
        }

        PermissionVo hdfsPathRead;
        EntityPermissionVo hdfsPathReadEntity;
        PermissionVo hdfsPathWrite;
        EntityPermissionVo hdfsPathWriteEntity;
        PermissionVo hdfsPathExecute;
        EntityPermissionVo hdfsPathExecuteEntity;
        PermissionVo hdfsPathAdmin;
        EntityPermissionVo hdfsPathAdminEntity;

        PermManager permManager = PermManager.getInstance();
        for (String path : paths) {
            if (StringUtils.isNotEmpty(path)) {
                // Scheme and authority are stripped first, so a fully qualified path and its bare
                // form become the same data source.
                List<String> datasource = PermUtil.convertHdfsPath(Path.getPathWithoutSchemeAndAuthority(new Path(path)).toString());
                hdfsPathRead = new PermissionVo(hdfsComponent, datasource, FsAction.READ.name());
                hdfsPathReadEntity = EntityPermissionVo.UserPerm(user, hdfsPathRead);
                permManager.grant(null, hdfsPathReadEntity);

                hdfsPathWrite = new PermissionVo(hdfsComponent, datasource, FsAction.WRITE.name());
                hdfsPathWriteEntity = EntityPermissionVo.UserPerm(user, hdfsPathWrite);
                permManager.grant(null, hdfsPathWriteEntity);

                hdfsPathExecute = new PermissionVo(hdfsComponent, datasource, FsAction.EXECUTE.name());
                hdfsPathExecuteEntity = EntityPermissionVo.UserPerm(user, hdfsPathExecute);
                permManager.grant(null, hdfsPathExecuteEntity);

                hdfsPathAdmin = new PermissionVo(hdfsComponent, datasource, ADMIN_PERMISSION);
                hdfsPathAdminEntity = EntityPermissionVo.UserPerm(user, hdfsPathAdmin);
                permManager.grant(null, hdfsPathAdminEntity);
            }
        }
    }
}
