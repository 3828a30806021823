package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.model.abac.ConditionKeyOp;
import io.zennenex.guardian.persistence.model.abac.ConditionQualifier;
import io.zennenex.guardian.persistence.model.abac.Policy;
import io.zennenex.guardian.persistence.model.abac.Resource;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.sql.Timestamp;
import java.util.List;

/**
 * ABAC policies and their statements, and the condition keys, operators and qualifiers statements
 * may use. Every change of a service's policies moves its policy update time.
 */
public interface IPolicyDao {

    List<Policy> getPolicies() throws GuardianException;

    List<Policy> getPoliciesByServiceId(long serviceId) throws GuardianException;

    List<Statement> getStatements() throws GuardianException;

    List<Statement> findStatements(long serviceId) throws GuardianException;

    /**
     * The statements that apply to the resource: of the resource's service (of every service when
     * the resource names none), on the resource or a heritable resource above it.
     */
    List<Statement> findStatements(Resource resource) throws GuardianException;

    /**
     * Stores the policy with its statements under its service, which is added when it has no
     * policy yet. Returns the id of the new policy.
     */
    long addPolicy(Policy policy) throws GuardianException;

    /**
     * The policy with its statements, or null when unknown.
     */
    Policy getPolicyById(long policyId) throws GuardianException;

    void deletePolicyById(long policyId) throws GuardianException;

    /**
     * Replaces the service and the statements of the policy with the given id. Returns the policy
     * as stored.
     */
    Policy updatePolicy(Policy policy) throws GuardianException;

    List<ConditionKeyOp> getConditionKeyOps() throws GuardianException;

    List<ConditionQualifier> getConditionQualifiers() throws GuardianException;

    void refreshPolicyUpdateTime(long serviceId) throws GuardianException;

    /**
     * When the service's policies last changed, or null for an unknown service.
     */
    Timestamp getPolicyUpdateTime(long serviceId) throws GuardianException;

    /**
     * Deletes every policy and every service that has policies.
     */
    void clearPolicesAndServices() throws GuardianException;
}
