/*
 * Exposes a Kafka service to the resource framework: it declares the permission resource types,
 * serves lookups and sets up default grants. Lookups go through a KafkaResourceMgr that is built
 * on first use and reused afterwards, so its ZooKeeper and admin-client connections exist only
 * once a lookup has happened. initiate grants fixed permissions to a public role and to named
 * users. When a service user is registered, it also grants that user superuser, admin and
 * cluster-action rights. destroy releases the manager's connections if the manager was ever
 * created.
 */
package io.zennenex.guardian.resource.kafka;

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

public class KafkaResourceSvc extends ResourceBaseService {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaResourceSvc.class);

    private KafkaResourceMgr kafkaResourceMgr;

    public KafkaResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        // These are the four resource types under which permissions for this service can be
        // granted. TOPIC, GROUP and CLUSTER match the names KafkaResourceMgr switches on.
        this.permResourceTypes = Lists.newArrayList("GLOBAL", "TOPIC", "GROUP", "CLUSTER");
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        // Locking on this makes concurrent first lookups build a single manager. The service name
        // is passed as the manager's component.
        synchronized (this) {
            if (this.kafkaResourceMgr == null) {
                this.kafkaResourceMgr = new KafkaResourceMgr(configs, serviceName);
            }
        }
        // This call runs outside the lock, so lookups can proceed in parallel once the manager
        // exists.
        return this.kafkaResourceMgr.getKafkaResources(context);
    }

    @Override
    protected void initiate() throws GuardianException {
        String kafkaUser = this.getServiceRegistrant();
        PermManager permManager = PermManager.getInstance();
        // Grant global access and admin permissions
        PermissionVo accessPermission = new PermissionVo(this.serviceName, "GLOBAL", "ACCESS");
        // Every member of the public role gets GLOBAL ACCESS, while only the admin user gets
        // GLOBAL ADMIN below.
        EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
        permManager.grant(null, accessPermEntity);

        PermissionVo adminPermission = new PermissionVo(this.serviceName, "GLOBAL", "ADMIN");
        EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("admin", adminPermission);
        permManager.grant(null, adminPermEntity);

        PermissionVo topicDescPermission = new PermissionVo(this.serviceName,
                Arrays.asList("TOPIC", "*"), "DESCRIBE");
        // DESCRIBE on all topics, and below on all groups, uses the same "*" name that lookups
        // offer as the wildcard entry.
        permManager.grant(null, EntityPermissionVo.UserPerm("slipstream", topicDescPermission));

        PermissionVo groupDescPermission = new PermissionVo(this.serviceName,
                Arrays.asList("GROUP", "*"), "DESCRIBE");
        permManager.grant(null, EntityPermissionVo.UserPerm("slipstream", groupDescPermission));

        PermissionVo clusterDescPermission = new PermissionVo(this.serviceName,
                Arrays.asList("CLUSTER", KafkaResourceMgr.CLUSTER_RESOURCE_NAME), "DESCRIBE");
        permManager.grant(null, EntityPermissionVo.UserPerm("guardian", clusterDescPermission));

        // Without a registrant, only the fixed grants above are made and a warning is logged; no
        // exception is thrown.
        if (StringUtils.isNotEmpty(kafkaUser)) {
            ResourceServiceManager.addServiceSuperuser(kafkaUser, "KAFKA", this.serviceName);
            // Reuses the GLOBAL ADMIN permission object built for the admin user, now granted to
            // the service user.
            adminPermEntity = EntityPermissionVo.UserPerm(kafkaUser, adminPermission);
            permManager.grant(null, adminPermEntity);

            // Grant the service user the cluster action permission
            List<String> clusterDataSource = Arrays.asList(KafkaResourceMgr.CLUSTER,
                    KafkaResourceMgr.CLUSTER_RESOURCE_NAME);
            PermissionVo clusterPermission = new PermissionVo(this.serviceName, clusterDataSource, "CLUSTERACTION");
            EntityPermissionVo clusterPermEntity = EntityPermissionVo.UserPerm(kafkaUser, clusterPermission);
            permManager.grant(null, clusterPermEntity);

        } else {
            LOG.warn("Service user is not defined in the configurations, grant permission failed");
        }
    }

    @Override
    protected void destroy() {
        if (this.kafkaResourceMgr != null) {
            this.kafkaResourceMgr.destroy();
        }
    }
}
