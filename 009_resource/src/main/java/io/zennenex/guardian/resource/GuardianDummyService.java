/*
 * Service implementation whose only real work is its start-up hook. During initiation, `initiate`
 * grants GLOBAL ACCESS on this service to the role "public" and grants GLOBAL ADMIN to the
 * registrant from the "service.registrant" config. Unlike the base class's default procedure, it
 * adds no superuser and gives nothing to the "admin" user.
 */
package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;

import java.util.List;
import java.util.Map;

public class GuardianDummyService extends ResourceBaseService {

    public GuardianDummyService(String serviceType, String serviceName,
        String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        // Answers false without contacting anything, so a connection test of this service never
        // passes.
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        // Has no resources to look up and hands back null rather than an empty list, so callers
        // must handle null.
        return null;
    }

    @Override
    protected void initiate() throws GuardianException {
        PermManager permManager = PermManager.getInstance();
        PermissionVo accessPermission = new PermissionVo(serviceName, "GLOBAL", "ACCESS");
        EntityPermissionVo accessPermEntity = EntityPermissionVo.RolePerm("public", accessPermission);
        // The ACCESS grant comes before the ADMIN grant.
        permManager.grant(null, accessPermEntity);

        PermissionVo adminPermission = new PermissionVo(serviceName, "GLOBAL", "ADMIN");
        // The registrant name is lower-cased by `getServiceRegistrant` and is null when the config
        // lacks the key.
        EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm(getServiceRegistrant(), adminPermission);
        permManager.grant(null, adminPermEntity);
    }
}
