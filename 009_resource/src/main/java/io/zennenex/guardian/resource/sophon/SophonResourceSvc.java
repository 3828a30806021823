/*
 * Declares a service with GLOBAL as its only permission resource type. During initiation it runs
 * the base procedure and then grants the service registrant the user-admin, group-admin and
 * role-admin roles through the shared AdminManager instance.
 */
package io.zennenex.guardian.resource.sophon;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.core.manager.AdminManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class SophonResourceSvc extends ResourceBaseService {

    public SophonResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        permResourceTypes = Lists.newArrayList("GLOBAL");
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

        // The roles go to whoever registered the service. They are assigned only after the base
        // initialization procedure has returned, so if that procedure throws, no role is granted.
        String serviceAdminId = getServiceRegistrant();
        AdminManager adminManager = AdminManager.getInstance();
        adminManager.assign(null, EntityRoleVo.UserRole(serviceAdminId, "user-admin"));
        adminManager.assign(null, EntityRoleVo.UserRole(serviceAdminId, "group-admin"));
        adminManager.assign(null, EntityRoleVo.UserRole(serviceAdminId, "role-admin"));
    }
}
