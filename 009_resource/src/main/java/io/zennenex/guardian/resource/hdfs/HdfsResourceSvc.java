/*
 * Registers an HDFS service whose permissions apply to GLOBAL and PATH resources and answers path
 * lookups through a lazily created HdfsResourceMgr. initiate settles the service super user, then
 * grants ACCESS to the public role, ADMIN to the admin user, and ADMIN plus READ, WRITE and
 * EXECUTE on the root path to the super user. destroy closes the file systems the manager has
 * cached.
 */
package io.zennenex.guardian.resource.hdfs;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.ResourceServiceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsResourceSvc extends ResourceBaseService {
    private static final Logger LOG = LoggerFactory.getLogger(HdfsResourceSvc.class);
    private static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";
    private static final String KERBEROS_PRINCIPAL = "dfs.namenode.kerberos.principal";
    /**
     * Root path resource, a PATH type followed by the separator, shared by the three root grants.
     */
    private static final List<String> ROOT = Arrays.asList(new String[]{"PATH", "/"});
    private static final String READ_PERMISSION = "READ";
    private static final String WRITE_PERMISSION = "WRITE";
    private static final String EXEC_PERMISSION = "EXECUTE";


    private HdfsResourceMgr hdfsResourceMgr;

    public HdfsResourceSvc(String serviceType, String serviceName, String description,
                           Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        permResourceTypes = Lists.newArrayList(new String[]{"GLOBAL", "PATH"});
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context)
            throws GuardianException {
        // The manager is built on first lookup rather than at construction, and its creation is
        // serialized so concurrent first lookups share one instance.
        synchronized (this) {
            if (hdfsResourceMgr == null) {
                hdfsResourceMgr = new HdfsResourceMgr(configs);
            }
        }
        return hdfsResourceMgr.getHdfsResources(context);
    }

    @Override
    protected void initiate() throws GuardianException {
        // The user derived from the security and principal settings is compared in lower case with
        // whoever registered the service.
        String hdfsUser = getSuperUser(configs, HADOOP_SECURITY_AUTHENTICATION, KERBEROS_PRINCIPAL);
        String serviceRegistrant = getServiceRegistrant();

        if (hdfsUser != null) {
            hdfsUser = hdfsUser.toLowerCase();
            // A registrant other than that user is rejected unless whitelisted; when no user is
            // derived, the registrant takes its place.
            if (serviceRegistrant != null && !hdfsUser.equals(serviceRegistrant)
                    && !isRegistrantInWhiteList(serviceRegistrant)) {
                throw new GuardianException(56024,
                        new String[]{serviceName, serviceType, hdfsUser, serviceRegistrant});
            }
        } else {
            hdfsUser = serviceRegistrant;
        }

        PermManager permManager = PermManager.getInstance();

        // Grant access permission to public role
        PermissionVo accessPermission = new PermissionVo(serviceName,
                "GLOBAL", "ACCESS");
        EntityPermissionVo accessPermEntity = EntityPermissionVo
                .RolePerm("public", accessPermission);
        permManager.grant(null, accessPermEntity);

        // Grant admin permission to admin user
        PermissionVo adminPermission = new PermissionVo(serviceName,
                "GLOBAL", "ADMIN");
        EntityPermissionVo adminPermEntity = EntityPermissionVo
                .UserPerm("admin", adminPermission);
        permManager.grant(null, adminPermEntity);

        // Initialize service user if exists
        if (StringUtils.isNotEmpty(hdfsUser)) {
            // Records the super user for the HDFS service named by hdfs.service.id before any
            // grant is made to it.
            ResourceServiceManager.addServiceSuperuser(hdfsUser,
                    "HDFS", configs.get("hdfs.service.id"));

            // Grant admin permission
            EntityPermissionVo adminPermissionEntity = EntityPermissionVo.UserPerm(hdfsUser, adminPermission);
            // Reuses the GLOBAL ADMIN permission built for the admin user.
            permManager.grant(null, adminPermissionEntity);

            // Grant read, write and execute on the root path
            PermissionVo readPermission = new PermissionVo(serviceName, ROOT, READ_PERMISSION);
            EntityPermissionVo readPermissionEntity = EntityPermissionVo.UserPerm(hdfsUser, readPermission);
            permManager.grant(null, readPermissionEntity);

            PermissionVo writePermission = new PermissionVo(serviceName, ROOT, WRITE_PERMISSION);
            EntityPermissionVo writePermissionEntity = EntityPermissionVo.UserPerm(hdfsUser, writePermission);
            permManager.grant(null, writePermissionEntity);

            PermissionVo execPermission = new PermissionVo(serviceName, ROOT, EXEC_PERMISSION);
            EntityPermissionVo execPermissionEntity = EntityPermissionVo.UserPerm(hdfsUser, execPermission);
            permManager.grant(null, execPermissionEntity);
        } else {
            // Without any user, neither the service super user nor its grants are created, though
            // the public and admin grants above have already been made.
            LOG.warn("Service user is not defined in the configurations, initialization is abort");
        }
    }

    @Override
    protected void destroy() {
        // Null when no lookup has run, in which case there is nothing to close.
        if (hdfsResourceMgr != null) {
            hdfsResourceMgr.destroy();
        }
    }
}
