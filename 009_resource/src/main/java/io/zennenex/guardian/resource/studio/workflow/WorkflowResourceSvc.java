/*
 * Resource service for workflow studio. Lookups go to a WorkflowResourceMgr that is created on
 * first use. Initialization runs the default procedure and then grants a fixed user GLOBAL ADMIN
 * permission on this service.
 */
package io.zennenex.guardian.resource.studio.workflow;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.resource.ResourceBaseService;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.List;
import java.util.Map;

public class WorkflowResourceSvc extends ResourceBaseService {


    private WorkflowResourceMgr workflowResourceMgr;

    public WorkflowResourceSvc(String serviceType, String serviceName, String description, Map<String, String> configs) {
        super(serviceType, serviceName, description, configs);
        // Sets the permission resource types for this service to GLOBAL and WORKFLOW; the admin
        // grant in initiate uses GLOBAL.
        permResourceTypes = Lists.newArrayList("GLOBAL", "WORKFLOW");
    }

    @Override
    public boolean connectionTest() throws GuardianException {
        return false;
    }

    @Override
    public List<ResourceEntry> lookupResource(ResourceLookupContext context) throws GuardianException {
        // The manager is built on the first lookup from configs as they are at that point, and it
        // is reused for later lookups.
        if (null == workflowResourceMgr) {
            workflowResourceMgr = new WorkflowResourceMgr(configs);
        }
        return workflowResourceMgr.getWorkflowResources(context);
    }

    @Override
    protected void initiate() throws GuardianException {
        defaultInitializationProcedure("CHANGE_ME");

        // The permission is keyed by this service's serviceName, so each workflow service instance
        // grants admin on its own GLOBAL resource.
        PermissionVo adminPermission = new PermissionVo(serviceName, "GLOBAL", "ADMIN");
        EntityPermissionVo adminPermEntity = EntityPermissionVo.UserPerm("rubik", adminPermission);
        PermManager.getInstance().grant(null, adminPermEntity);
    }
}
