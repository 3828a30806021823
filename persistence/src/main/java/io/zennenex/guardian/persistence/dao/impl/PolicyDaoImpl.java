/*
 * Stores ABAC policies grouped under services and reads them back, all through PolicyMapper inside
 * BaseDao.execute. Writing a policy first resolves or creates its service with serviceId, then
 * inserts the policy row and one statement row per statement, each holding its StatementVo as
 * JSON. Reading goes the other way: selectStatements parses rows back into Statements, and
 * selectPolicies groups them by policy id under the policy rows. Each policy write also stamps the
 * affected service's update time with the current milliseconds, which is the value
 * getPolicyUpdateTime returns.
 */
package io.zennenex.guardian.persistence.dao.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zennenex.guardian.abac.core.utils.PolicyUtil;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.v2.ResourceContainerVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.mapper.PolicyMapper;
import io.zennenex.guardian.persistence.model.abac.ConditionKeyOp;
import io.zennenex.guardian.persistence.model.abac.ConditionQualifier;
import io.zennenex.guardian.persistence.model.abac.Policy;
import io.zennenex.guardian.persistence.model.abac.Resource;
import io.zennenex.guardian.persistence.model.abac.Service;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * Policies under the services they are for; each statement is a row with its effect and the JSON
 * of its actions, principals, resources and conditions.
 */
public class PolicyDaoImpl extends BaseDao implements IPolicyDao {

    /**
     * Unknown JSON properties are ignored on read, so stored content with extra fields still
     * parses into StatementVo.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public PolicyDaoImpl() throws GuardianException {
    }

    @Override
    public List<Policy> getPolicies() throws GuardianException {
        return execute(session -> selectPolicies(session, null, null));
    }

    @Override
    public List<Policy> getPoliciesByServiceId(final long serviceId) throws GuardianException {
        return execute(session -> selectPolicies(session, null, serviceId));
    }

    @Override
    public List<Statement> getStatements() throws GuardianException {
        return execute(session -> selectStatements(session, null, null, null));
    }

    @Override
    public List<Statement> findStatements(final long serviceId) throws GuardianException {
        return execute(session -> selectStatements(session, null, serviceId, null));
    }

    @Override
    public List<Statement> findStatements(final Resource resource) throws GuardianException {
        // The query narrows by service name only; the resource match is done here with
        // PolicyUtil.appliesTo on each statement's resources, and matching statements keep their
        // order.
        List<Statement> statements = execute(session -> selectStatements(session, null, null, resource.getServiceName()));
        List<Statement> applying = new ArrayList<>();
        for (Statement statement : statements) {
            if (PolicyUtil.appliesTo(statement.getResources(), resource.getResourceVo())) {
                applying.add(statement);
            }
        }
        return applying;
    }

    @Override
    public long addPolicy(final Policy policy) throws GuardianException {
        return execute(session -> {
            PolicyMapper mapper = session.getMapper(PolicyMapper.class);
            long serviceId = serviceId(mapper, policy);
            Map<String, Object> row = new HashMap<>();
            // The code reads the generated key back from this same map under "id" after
            // insertPolicy; the cast through Number accepts either an Integer or a Long value.
            row.put("serviceId", serviceId);
            mapper.insertPolicy(row);
            long policyId = ((Number) row.get("id")).longValue();
            // Statements are inserted after the policy row so each can carry the new policyId. The
            // service insert, the policy and its statements all share one transaction, so a throw
            // at any step commits none of them.
            insertStatements(mapper, policyId, policy.getStatements());
            mapper.updateTime(serviceId, now());
            return policyId;
        });
    }

    @Override
    public Policy getPolicyById(final long policyId) throws GuardianException {
        return execute(session -> {
            List<Policy> policies = selectPolicies(session, policyId, null);
            return policies.isEmpty() ? null : policies.get(0);
        });
    }

    @Override
    public void deletePolicyById(final long policyId) throws GuardianException {
        execute(session -> {
            PolicyMapper mapper = session.getMapper(PolicyMapper.class);
            // Looking up the service first both checks that the policy exists and gives the
            // service to stamp; an unknown id deletes nothing and changes no update time.
            Long serviceId = mapper.selectPolicyServiceId(policyId);
            if (serviceId != null) {
                mapper.deletePolicy(policyId);
                mapper.updateTime(serviceId, now());
            }
            return null;
        });
    }

    @Override
    public Policy updatePolicy(final Policy policy) throws GuardianException {
        return execute(session -> {
            PolicyMapper mapper = session.getMapper(PolicyMapper.class);
            Long oldServiceId = mapper.selectPolicyServiceId(policy.getId());
            if (oldServiceId == null) {
                // An id with no policy fails with 70102, carrying the id as text, before anything
                // is changed.
                throw new GuardianException(70102, String.valueOf(policy.getId()));
            }
            long serviceId = serviceId(mapper, policy);
            mapper.updatePolicyService(policy.getId(), serviceId);
            // Statements are replaced wholesale: all old rows are deleted and the new list is
            // inserted, rather than being matched one by one.
            mapper.deleteStatements(policy.getId());
            insertStatements(mapper, policy.getId(), policy.getStatements());
            long now = now();
            // The old and the new service are both stamped with the same time, because moving a
            // policy from service A to B changes the policies of both. When the service is
            // unchanged, the second call writes the same value again.
            mapper.updateTime(oldServiceId, now);
            mapper.updateTime(serviceId, now);
            // Re-reads in the same transaction, so the returned policy shows the statements as
            // stored and re-parsed.
            return selectPolicies(session, policy.getId(), null).get(0);
        });
    }

    @Override
    public List<ConditionKeyOp> getConditionKeyOps() throws GuardianException {
        return execute(session -> session.getMapper(PolicyMapper.class).selectConditionKeyOps());
    }

    @Override
    public List<ConditionQualifier> getConditionQualifiers() throws GuardianException {
        return execute(session -> session.getMapper(PolicyMapper.class).selectConditionQualifiers());
    }

    @Override
    public void refreshPolicyUpdateTime(final long serviceId) throws GuardianException {
        execute(session -> session.getMapper(PolicyMapper.class).updateTime(serviceId, now()));
    }

    @Override
    public Timestamp getPolicyUpdateTime(final long serviceId) throws GuardianException {
        Long time = execute(session -> session.getMapper(PolicyMapper.class).selectUpdateTime(serviceId));
        // A service with no stored time gives null rather than a Timestamp.
        return time == null ? null : new Timestamp(time);
    }

    @Override
    public void clearPolicesAndServices() throws GuardianException {
        execute(session -> session.getMapper(PolicyMapper.class).deleteServices());
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The id of the policy's service, added when it has no policy yet. Its type is the type of the
     * service registered under that name, else the service type a resource of the policy gives.
     */
    private static long serviceId(PolicyMapper mapper, Policy policy) throws GuardianException {
        String name = policy.getServiceName();
        if (StringUtils.isEmpty(name)) {
            // An empty service name fails with 55006 naming the field, before any lookup.
            throw new GuardianException(55006, "serviceName");
        }
        Service service = mapper.selectService(name);
        if (service != null) {
            return service.getId();
        }
        // A registered type wins. Only while the type is still null does the loop take the service
        // type of the first resource that has a ResourceVo, in statement order. For example, with
        // no registered type, a first statement with resources [no ResourceVo, type "x"] and a
        // second with [type "y"], the result is "x".
        String type = mapper.selectRegisteredType(name);
        for (Statement statement : policy.getStatements()) {
            for (ResourceContainerVo resource : statement.getResources()) {
                if (type == null && resource.getResourceVo() != null) {
                    type = resource.getResourceVo().getServiceType();
                }
            }
        }
        if (type == null) {
            // With no registered type and no typed resource the service can't be created, so 70101
            // is thrown and nothing is inserted.
            throw new GuardianException(70101);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("type", type);
        row.put("time", now());
        mapper.insertService(row);
        return ((Number) row.get("id")).longValue();
    }

    private static void insertStatements(PolicyMapper mapper, long policyId, List<Statement> statements)
            throws GuardianException {
        for (Statement statement : statements) {
            Map<String, Object> row = new HashMap<>();
            row.put("policyId", policyId);
            row.put("effect", statement.getEffect());
            try {
                // The whole StatementVo becomes the content, while effect also gets its own
                // column; on read, that column's value overwrites the effect parsed from the
                // content.
                row.put("content", MAPPER.writeValueAsString(statement.toStatementVo()));
            } catch (JsonProcessingException e) {
                throw new GuardianException(70200, e);
            }
            mapper.insertStatement(row);
        }
    }

    private static List<Policy> selectPolicies(SqlSession session, Long policyId, Long serviceId)
            throws GuardianException {
        PolicyMapper mapper = session.getMapper(PolicyMapper.class);
        Map<Long, List<Statement>> statements = new HashMap<>();
        for (Statement statement : selectStatements(session, policyId, serviceId, null)) {
            // Statements are grouped by policy id first, so each policy row picks up its list with
            // one map lookup instead of a scan.
            statements.computeIfAbsent(statement.getPolicyId(), k -> new ArrayList<>()).add(statement);
        }
        List<Policy> policies = new ArrayList<>();
        for (Map<String, Object> row : mapper.selectPolicies(policyId, serviceId)) {
            long id = ((Number) row.get("id")).longValue();
            List<Statement> own = statements.get(id);
            // A policy with no statement rows gets a new empty list rather than null.
            policies.add(new Policy(id, (String) row.get("serviceName"), own == null ? new ArrayList<Statement>() : own));
        }
        return policies;
    }

    private static List<Statement> selectStatements(SqlSession session, Long policyId, Long serviceId,
                                                    String serviceName) throws GuardianException {
        List<Statement> statements = new ArrayList<>();
        for (Map<String, Object> row : session.getMapper(PolicyMapper.class)
                .selectStatements(policyId, serviceId, serviceName)) {
            StatementVo vo;
            try {
                // A row whose content doesn't parse as StatementVo fails the whole read with
                // 70201.
                vo = MAPPER.readValue((String) row.get("content"), StatementVo.class);
            } catch (JsonProcessingException e) {
                throw new GuardianException(70201, e);
            }
            // id, policyId and effect come from the row's columns and replace whatever the JSON
            // held, so for these fields the columns decide.
            vo.setId(((Number) row.get("id")).longValue());
            vo.setPolicyId(((Number) row.get("policyId")).longValue());
            vo.setEffect((String) row.get("effect"));
            statements.add(new Statement(vo));
        }
        return statements;
    }
}
