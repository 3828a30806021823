/*
 * Exposes rubik lookups as a service. Connection tests and lookups are delegated to a
 * RubikResourceMgr that initiate creates from the service configs.
 */
package io.zennenex.guardian.resource.studio.rubik;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class RubikResourceSvc extends ResourceBaseService {

    private RubikResourceMgr rubikResourceMgr;

    public RubikResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        // Permissions may be defined at the GLOBAL level or on RUBIK resources.
        permResourceTypes = Lists.newArrayList("GLOBAL", "RUBIK");
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        // Both delegations require initiate to have completed, since the manager field stays null
        // until then.
        return rubikResourceMgr.connectionTest();
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        return rubikResourceMgr.getRubikResources(context);
    }

    @Override
    protected void initiate() throws GuardianException {
        defaultInitializationProcedure(null);

        // The manager is created only after the base procedure returns, so a failure there leaves
        // no manager.
        rubikResourceMgr = new RubikResourceMgr(configs);
    }
}
