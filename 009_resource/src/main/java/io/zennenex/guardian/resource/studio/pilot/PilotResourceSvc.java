/*
 * Exposes pilot lookups as a service. initiate creates a PilotResourceMgr from the service
 * configs, and lookupResource hands each context to it.
 */
package io.zennenex.guardian.resource.studio.pilot;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class PilotResourceSvc extends ResourceBaseService {

    private PilotResourceMgr pilotResourceMgr;

    public PilotResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        // These are the six resource types this service accepts for permissions.
        permResourceTypes = Lists.newArrayList("GLOBAL", "DASHBOARD", "SLICE", "DATASET", "DATABASE",
                "HDFSCONNECTION");
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        // Depends on initiate having run first. Before that the manager field is null and this
        // call throws NullPointerException.
        return pilotResourceMgr.getPilotResources(context);
    }

    @Override
    protected void initiate() throws GuardianException {
        // The manager is built before the base initialization procedure runs, which is the reverse
        // of the rubik service's order.
        pilotResourceMgr = new PilotResourceMgr(configs);

        defaultInitializationProcedure(null);
    }
}
