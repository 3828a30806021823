/*
 * Registers a discovery service that exposes only the GLOBAL permission resource type; resource
 * lookup yields null and the connection test reports false. All setup happens in initiate, which
 * runs the base initialization and then stores a default quota through QuotaManager.
 */
package io.zennenex.guardian.resource.discover;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverResourceSvc extends ResourceBaseService {
    public DiscoverResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        permResourceTypes = Lists.newArrayList(new String[]{"GLOBAL"});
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
        defaultInitializationProcedure("123456");

        QuotaManager quotaManager = QuotaManager.getInstance();

        // Default quota for this service, keyed by the single DEFAULT data source element and
        // carrying four executor and driver settings as integer values.
        QuotaVo defaultQuota = new QuotaVo(serviceName, "DEFAULT");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("DISCOVER_EXECUTOR_CORES", 1);
        props.put("DISCOVER_EXECUTOR_MEMORY", 1073741824);
        props.put("DISCOVER_NUMBER_EXECUTORS", 2);
        props.put("DISCOVER_DRIVER_MEMORY", 536870912);
        defaultQuota.setProperties(props);
        // Runs after defaultInitializationProcedure, so the base service setup is complete before
        // the quota is stored.
        quotaManager.addQuota(null, defaultQuota);
    }
}
