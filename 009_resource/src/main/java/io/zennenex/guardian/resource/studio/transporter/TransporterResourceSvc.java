/*
 * Resource service for transporter studio resources built on ResourceBaseService. Its connection
 * test returns false and its lookup returns null instead of a list. Initialization runs the base
 * class default procedure with a null argument.
 */
package io.zennenex.guardian.resource.studio.transporter;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class TransporterResourceSvc extends ResourceBaseService {

    private TransporterResourceMgr transporterResourceMgr;

    public TransporterResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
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
        defaultInitializationProcedure(null);
    }
}
