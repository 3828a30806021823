package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.persistence.model.abac.ConditionKeyOp;
import io.zennenex.guardian.persistence.model.abac.ConditionQualifier;
import io.zennenex.guardian.persistence.model.abac.Service;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * ABAC services, policies and statements. The insert methods take a map of the column values and
 * put the generated id into it under "id".
 */
public interface PolicyMapper {

    Service selectService(@Param("name") String name);

    /**
     * The type of the service registered with the server under that name.
     */
    String selectRegisteredType(@Param("name") String name);

    int insertService(Map<String, Object> service);

    int insertPolicy(Map<String, Object> policy);

    int insertStatement(Map<String, Object> statement);

    Long selectPolicyServiceId(@Param("id") long id);

    int updatePolicyService(@Param("id") long id, @Param("serviceId") long serviceId);

    int deleteStatements(@Param("policyId") long policyId);

    int deletePolicy(@Param("id") long id);

    /**
     * Rows of id and serviceName; null arguments select every policy.
     */
    List<Map<String, Object>> selectPolicies(@Param("id") Long id, @Param("serviceId") Long serviceId);

    /**
     * Rows of id, policyId, effect and content; null arguments select every statement.
     */
    List<Map<String, Object>> selectStatements(@Param("policyId") Long policyId, @Param("serviceId") Long serviceId,
                                               @Param("serviceName") String serviceName);

    int updateTime(@Param("serviceId") long serviceId, @Param("time") long time);

    Long selectUpdateTime(@Param("serviceId") long serviceId);

    List<ConditionKeyOp> selectConditionKeyOps();

    List<ConditionQualifier> selectConditionQualifiers();

    int deleteServices();
}
