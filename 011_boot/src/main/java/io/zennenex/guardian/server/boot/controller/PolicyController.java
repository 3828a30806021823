/*
 * Exposes the attribute-based policy endpoints under /api/v1/abac as a thin REST layer over
 * PolicyManager, which does all of the real work. Most handlers read the Fortress Session that a
 * login stored in the HTTP session under FORTRESS_SESSION and pass it to the manager along with
 * the path, query or body values. The condition lookups and the policy check take no session at
 * all. Every handler carries an Auditable annotation whose level and format string label the call,
 * and any GuardianException from the manager goes straight back to the caller.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.v2.ConditionKeyOpVo;
import io.zennenex.guardian.common.model.v2.ConditionQualifierVo;
import io.zennenex.guardian.common.model.v2.PolicyCheckVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.core.manager.PolicyManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/abac")
@Api(tags = "abac", description = "ABAC")
public class PolicyController {

    /**
     * The only collaborator; the constructor sets it once and the handlers only read it.
     */
    private PolicyManager policyManager;

    @Autowired
    public PolicyController(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @PostMapping("/policy")
    @ApiOperation(value = "Create a policy", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "CreatePolicyRequest",
            level = AuditLevel.ADD, operationFormat = "Add policy [%s]")
    public PolicyVo addPolicy(HttpServletRequest request, @RequestBody PolicyVo policyVo) throws
            GuardianException {
        // getSession() without arguments creates an HTTP session if none exists, so a request with
        // no login reaches the manager with a null Session rather than failing here.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager's returned value object, not the request body, is sent back, so any fields
        // the manager fills in show up in the response.
        return policyManager.addPolicyVo(session, policyVo);
    }

    @GetMapping("/policy")
    @ApiOperation(value = "List policies", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "ListPoliciesRequest",
            level = AuditLevel.READ, operationFormat = "Read policies of service [%s]")
    public List<PolicyVo> getPolicies(HttpServletRequest request,
                                      @RequestParam(name = "serviceId", required = false) String serviceId)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // serviceId is optional; when it is omitted the manager receives null, and what null means
        // is left to PolicyManager.
        return policyManager.getPolicies(session, serviceId);
    }

    @GetMapping("/statement")
    @ApiOperation(value = "List statements", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "ListStatementsRequest",
            level = AuditLevel.READ, operationFormat = "Read statements")
    public List<StatementVo> getStatements(HttpServletRequest request,
                                           @RequestParam(name = "serviceId", required = false) String serviceId)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Same optional serviceId handling as getPolicies, but the manager lists statements rather
        // than whole policies.
        return policyManager.getStatements(session, serviceId);
    }

    @GetMapping("/policy/{id}")
    @ApiOperation(value = "Get policy by id", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "GetPolicyByIdRequest",
            level = AuditLevel.READ, operationFormat = "Read policy [%s]")
    public PolicyVo getPolicyById(HttpServletRequest request, @PathVariable("id") Long id) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // id binds from the path as a Long, so a non-numeric segment fails Spring's conversion
        // before this method runs.
        return policyManager.getPolicyById(session, id);
    }

    @DeleteMapping("/policy/{id}")
    @ApiOperation(value = "Delete policy by id", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "DeletePolicyRequest",
            level = AuditLevel.DELETE, operationFormat = "Delete policy by id [%s]")
    public void deletePolicyById(HttpServletRequest request, @PathVariable("id") Long id) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The handler returns void, so a successful delete answers with an empty body.
        policyManager.deletePolicy(session, id);
    }

    /**
     * Only policyVo is handed to the manager; its id is taken from the path, so the body must carry
     * everything else the update needs.
     */
    @PutMapping("/policy/{id}")
    @ApiOperation(value = "Update policy by id", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "DeletePolicyRequest",
            level = AuditLevel.UPDATE, operationFormat = "Update policy [%s] to [%s]")
    public PolicyVo updatePolicyById(
            HttpServletRequest request, @PathVariable("id") Long id,
            @RequestBody PolicyVo policyVo)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The path id overwrites any id in the body: PUT /policy/7 with a body id of 9 updates
        // policy 7.
        policyVo.setId(id);
        return policyManager.updatePolicy(session, policyVo);
    }

    @GetMapping("/conditionKeyOps")
    @ApiOperation(value = "List condition key and operators", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "GetConditionKeyOpsRequest",
            level = AuditLevel.READ, operationFormat = "Get condition key and operation relationship")
    public List<ConditionKeyOpVo> getConditionKeyOps() throws GuardianException {
        // No session or parameter is read; the key/operator list comes from the manager alone and
        // is the same for every caller.
        return policyManager.getConditionKeyOps();
    }

    @GetMapping("/conditionQualifiers")
    @ApiOperation(value = "List condition qualifiers", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "GetConditionQualifierRequest",
            level = AuditLevel.READ, operationFormat = "Get condition qualifiers")
    public List<ConditionQualifierVo> getConditionQualifierVo() throws GuardianException {
        // Like getConditionKeyOps, this takes no session and no parameter.
        return policyManager.getConditionQualifiers();
    }

    @PostMapping("/checkPolicy")
    @ApiOperation(value = "Check a policy", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "CheckPolicyRequest",
            level = AuditLevel.CHECK, operationFormat = "Check policy [%s]")
    public PolicyResult getPolicyResult(@RequestBody PolicyCheckVo policyCheckVo) throws GuardianException {
        // The user evaluated is the username inside the body, not the user of the HTTP session;
        // the body is unpacked into username, resource, action and context for the manager.
        return policyManager.checkPolicy(policyCheckVo.getUsername(), policyCheckVo.getResourceVo(),
                policyCheckVo.getAction(), policyCheckVo.getContextVo());
    }

    /**
     * serviceName is a single path segment, so a name containing a slash does not match this
     * mapping.
     */
    @GetMapping("/policyUpdateTime/{serviceName}")
    @ApiOperation(value = "Get the policy update time for a service", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "GetPolicyUpdateTimeRequest",
            level = AuditLevel.READ, operationFormat = "Get policy update time for service [%s]")
    public Timestamp getPolicyUpdateTime(HttpServletRequest request,
                                          @PathVariable("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The manager's Timestamp for the named service is returned as is.
        return policyManager.getPolicyUpdateTime(session, serviceName);
    }

    @PutMapping("/policyUpdateTime/{serviceName}")
    @ApiOperation(value = "Refresh the policy update time for a service", notes = "login is needed")
    @Auditable(field = AuditField.POLICY, requestClass = "RefreshPolicyUpdateTimeRequest",
            level = AuditLevel.UPDATE, operationFormat = "Refresh policy update time for service [%s]")
    public Timestamp refreshPolicyUpdateTime(HttpServletRequest request,
                                             @PathVariable("serviceName") String serviceName) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Mapped to PUT because the manager is asked to refresh the time for the service; the
        // Timestamp it returns is sent back to the client.
        return policyManager.refreshPolicyUpdateTime(session, serviceName);
    }

}
