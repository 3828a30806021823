/*
 * Exposes REST endpoints under /api/v1/resources for registering, listing, looking up and removing
 * services, and for a few YARN scheduler queries. Every handler first reads the Fortress Session
 * stored under the FORTRESS_SESSION attribute of the HTTP session, then delegates to the single
 * ResourceServiceManager held by the controller. The controller itself keeps no per-request state;
 * the only shaping it does is blanking newer service fields for callers with revision below 1, and
 * copying a lookup request into a ResourceLookupContext before the lookup. Exceptions from the
 * manager propagate as GuardianException, except bean-copy failures in lookup, which yield an
 * empty list.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.ResourceLookupVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.ResourceServiceManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/resources")
@Api(tags = "resources", description = "Service")
public class ResourceServiceController {

    /**
     * Used only to log a failed property copy in lookupResource.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ResourceServiceController.class);

    /**
     * Set once through the constructor and shared by every handler; the controller never reassigns
     * it.
     */
    private ResourceServiceManager resourceServiceManager;

    @Autowired
    public ResourceServiceController(ResourceServiceManager resourceServiceManager) {
        this.resourceServiceManager = resourceServiceManager;
    }

    @PostMapping("/register")
    @ApiOperation(value = "Register a service", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "RegisterResRequest", level = AuditLevel.ADD, operationFormat = "register service [%s]")
    public Boolean register(HttpServletRequest request,
                            @RequestBody ServiceVo serviceVo) throws GuardianException {
        // getSession() creates an HTTP session if none exists, and getAttribute returns null when
        // no Fortress session was stored, so a null session is passed to the manager unchanged.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The request body is split into its type, name, description and configs, and the
        // manager's Boolean result is returned as the response.
        return resourceServiceManager.register(session,
                serviceVo.getServiceType(), serviceVo.getServiceName(), serviceVo.getDescription(), serviceVo.getConfigs());
    }

    @GetMapping("/services")
    @ApiOperation(value = "List services", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "ListServiceRequest", level = AuditLevel.READ, operationFormat = "list services, detail [%s]")
    public List<ServiceVo> listServices(HttpServletRequest request,
                                        @RequestParam(name = "detail", defaultValue = "false", required = false) Boolean detail,
                                        @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The detail flag is forwarded as is; it defaults to false when the query parameter is
        // absent.
        List<ServiceVo> serviceVoList = resourceServiceManager.listServices(session, detail);

        // The returned objects are changed in place, so the manager's list is what the caller
        // receives.
        serviceVoList.forEach(serviceVo -> {
            // Revision acts as a client version switch: with the default 0, cluster name, status,
            // last heartbeat and offline timestamps are nulled on each entry, while revision 1 or
            // higher returns them untouched.
            if (revision < 1) {
                serviceVo.setClusterName(null);
                serviceVo.setServiceStatus(null);
                serviceVo.setLastHeartbeatTimestamp(null);
                serviceVo.setOfflineTimestamp(null);
            }
        });

        return serviceVoList;
    }


    @PostMapping("/lookup")
    @ApiOperation(value = "Lookup for a list of resources", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "LookupResRequest", level = AuditLevel.READ, operationFormat = "lookup resource [%s]")
    public List<ResourceEntry> lookupResource(HttpServletRequest request,
                                              @RequestBody ResourceLookupVo resourceLookupVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // A fresh context is built for each call, so nothing from earlier lookups leaks into this
        // one.
        ResourceLookupContext context = new ResourceLookupContext();
        try {
            // Commons BeanUtils copies each readable property of the VO onto the writable property
            // of the same name in the context; note the argument order is destination first,
            // source second.
            BeanUtils.copyProperties(context, resourceLookupVo);
        } catch (Exception e) {
            // Any reflection failure during the copy is logged with the whole VO and answered with
            // an empty list instead of an error.
            LOG.error("Failed to lookup resource [{}]", resourceLookupVo, e);
            return Collections.emptyList();
        }
        // The session is set after the copy so that a same-named property in the VO cannot
        // overwrite it.
        context.setSession(session);
        // The user id is only filled when a session exists; with no session the context keeps
        // whatever user value the copy left.
        if (session != null) {
            context.setUser(session.getUserId());
        }
        // Type and name come straight from the VO, not from the context, and the manager's entries
        // are returned without further filtering.
        return resourceServiceManager.lookupResource(resourceLookupVo.getServiceType(), resourceLookupVo.getServiceName(), context);
    }

    @DeleteMapping("/services/{serviceType}/{serviceName}")
    @ApiOperation(value = "Delete List services", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "RemoveServiceRequest", level = AuditLevel.DELETE, operationFormat = "remove service:  serviceType = [%s], serviceName = [%s]")
    public void removeService(HttpServletRequest request,
                              @PathVariable("serviceType") String serviceType,
                              @PathVariable("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Type and name both come from the URL path, so names containing a slash cannot be
        // addressed through this endpoint.
        resourceServiceManager.remove(session, serviceType, serviceName);
    }

    @DeleteMapping("/services")
    @ApiOperation(value = "Delete List services", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "RemoveServicesRequest", level = AuditLevel.DELETE, operationFormat = "remove services: [%s]")
    public void removeServices(HttpServletRequest request,
                               @RequestParam("serviceName") List<String> serviceNames) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Only the names select the services. The single-service delete above passes both type
        // and name.
        resourceServiceManager.remove(session, serviceNames);
    }

    @PostMapping("/refreshYarnQueue/{yarnName}")
    @ApiOperation(value = "Refresh yarn queues", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "RefreshYarnQueueRequest", level = AuditLevel.UPDATE, operationFormat = "refresh yarn queues of service [%s]")
    public void refreshYarnQueues(HttpServletRequest request,
                                  @PathVariable("yarnName") String yarnName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The service type is fixed to "YARN"; only the service name comes from the path.
        resourceServiceManager.refreshYarnQueues(session, "YARN", yarnName);
    }

    @GetMapping("/genYarnSchedulerXmlConf/{yarnName}/{fileName}")
    @ApiOperation(value = "Generate yarn scheduler conf in xml format", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "GenYarnSchedulerXmlConfRequest", level = AuditLevel.READ, operationFormat = "generate [%s] scheduler xml configuration [%s]")
    public ResponseEntity<String> genYarnSchedulerXmlConf(HttpServletRequest request,
                                                          @PathVariable("yarnName") String yarnName,
                                                          @PathVariable("fileName") String fileName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager's string is returned with status 200 and an application/xml content type, so
        // clients receive it as an XML document rather than a JSON string.
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_XML).body(
                resourceServiceManager.genYarnSchedulerXmlConf(session, yarnName, fileName));
    }

    @GetMapping("/schedulerType/{serviceType}/{serviceName}")
    @ApiOperation(value = "Get scheduler type", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "GetSchedulerTypeRequest", level = AuditLevel.READ, operationFormat = "get scheduler type of service [%s : %s]")
    public ResourceEntry getSchedulerType(HttpServletRequest request,
                                 @PathVariable("serviceType") String serviceType,
                                 @PathVariable("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager's entry is returned as the JSON body, unchanged.
        return resourceServiceManager.getSchedulerType(session, serviceType, serviceName);
    }

    @GetMapping("/inactiveSchedulerNodes/{serviceType}/{serviceName}")
    @ApiOperation(value = "Get inactive scheduler nodes", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "GetInactiveSchedulerNodesRequest", level = AuditLevel.READ, operationFormat = "get inactive scheduler nodes of service [%s : %s]")
    public List<ResourceEntry> getInactiveSchedulerNodes(HttpServletRequest request,
                                                      @PathVariable("serviceType") String serviceType,
                                                      @PathVariable("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The list from the manager is returned as is, with no revision-based trimming.
        return resourceServiceManager.getInactiveSchedulerNodes(session, serviceType, serviceName);
    }

    @GetMapping("/effectiveServiceName")
    @ApiOperation(value = "Get effective service name", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "GetEffectiveServiceNameRequest", level = AuditLevel.READ, operationFormat = "get effective service id of service [%s: %s]")
    public ServiceVo getEffectiveServiceName(HttpServletRequest request,
                                                   @RequestParam(value = "serviceType", defaultValue = "", required = false) String serviceType,
                                                   @RequestParam("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // serviceType is optional and defaults to an empty string when omitted, while serviceName
        // is required, so a missing name is rejected by Spring before this method runs.
        return resourceServiceManager.getEffectiveServiceName(session, serviceType, serviceName);
    }

    @GetMapping("/serviceMapping")
    @ApiOperation(value = "Get service mapping", notes = "login is needed")
    @Auditable(field = AuditField.SERVICE, requestClass = "GetServiceMappingRequest", level = AuditLevel.READ, operationFormat = "get service mapping")
    public Map<String, String> getServiceMapping(HttpServletRequest request) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The mapping from the manager is serialized directly as a JSON object of string keys to
        // string values.
        return resourceServiceManager.getServicesMapping(session);
    }
    
}
