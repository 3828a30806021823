/*
 * Registers a studio service whose only work is in initiate, which grants its registrant
 * permissions on other services named in the configs. When an HDFS service id is set, the
 * registrant is passed to grantAllHdfsPerms together with three directories taken from the
 * studio's rules and algorithm jar settings. When a slipstream service id is set, the registrant
 * gets ADMIN on that service. Each step is skipped independently when its id is missing or empty.
 */
package io.zennenex.guardian.resource.slipstreamstudio;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.plugins.common.utils.PermUtil;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SlipstreamStudioResourceSvc extends ResourceBaseService {

    public SlipstreamStudioResourceSvc(String serviceType, String serviceName, String description,
                                       Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        return null;
    }

    @Override
    protected void initiate() throws GuardianException {
        // Both ids name other services; either may be absent, and each one gates one block below.
        String hdfsComponent = configs.get("hdfs.service.id");
        String slipstreamComponent = configs.get("slipstream.service.id");
        String serviceRegistrant = getServiceRegistrant();
        if (StringUtils.isNotEmpty(hdfsComponent)) {
            String rulesResourceDir = configs.get("slipstream.studio.rules.resource.dir");
            String algorithmHdfsJarDir = configs.get("slipstream.studio.algorithm.hdfs.jar.dir");
            String algorithmHdfsTmpJarDir = configs.get("slipstream.studio.algorithm.hdfs.tmp.jar.dir");

            // The directory values are read straight from configs, so a key that is not set puts a
            // null entry into the list.
            grantAllHdfsPerms(serviceRegistrant, hdfsComponent,
                    Arrays.asList(rulesResourceDir, algorithmHdfsJarDir, algorithmHdfsTmpJarDir));
        }

        if (StringUtils.isNotEmpty(slipstreamComponent)) {
            // grant the service registrant global admin on the slipstream service
            PermManager permManager = PermManager.getInstance();
            // The grant targets the slipstream service id, not this studio service, at the
            // resource level given by PermUtil.global().
            PermissionVo slipstreamAdminPerm = new PermissionVo(slipstreamComponent, PermUtil.global(), "ADMIN");
            EntityPermissionVo globalAdminEntity = EntityPermissionVo.UserPerm
                    (serviceRegistrant, slipstreamAdminPerm);
            permManager.grant(null, globalAdminEntity);
        }

    }
}
