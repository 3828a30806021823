/*
 * Resource service for TCC with no connection test or lookup of its own; on initialization it
 * gives the service registrant four admin roles.
 */
package io.zennenex.guardian.resource.tcc;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.core.manager.AdminManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class TccResourceSvc extends ResourceBaseService {
    public TccResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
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

        // After the default procedure, the registrant from the base class gets the user, group,
        // role and service admin roles, one assign call each. If an assign throws, the roles after
        // it are not assigned.
        String registrant = getServiceRegistrant();
        AdminManager adminManager = AdminManager.getInstance();
        adminManager.assign(null, EntityRoleVo.UserRole(registrant, "user-admin"));
        adminManager.assign(null, EntityRoleVo.UserRole(registrant, "group-admin"));
        adminManager.assign(null, EntityRoleVo.UserRole(registrant, "role-admin"));
        adminManager.assign(null, EntityRoleVo.UserRole(registrant, "service-admin"));
    }
}
