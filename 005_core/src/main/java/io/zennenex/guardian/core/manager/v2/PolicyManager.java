/*
 * Serves policy administration and evaluation. Reads of policies, statements and update times pass
 * if the allowReadEverything flag is set, if the session holds readPolicy, or, in most of them, if
 * the session is global admin of the named service. Policy writes carry only annotation-declared
 * privileges, with no check in their bodies. Database entities from the DAO are converted to value
 * objects, and a null list from the DAO becomes an empty one. checkPolicy evaluates the statements
 * bound to a resource against the user loaded from the user DAO.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.v2.ConditionKeyOpVo;
import io.zennenex.guardian.common.model.v2.ConditionQualifierVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.core.util.PolicyUtil;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.dao.iface.IUserDao;
import io.zennenex.guardian.persistence.model.abac.ConditionKeyOp;
import io.zennenex.guardian.persistence.model.abac.ConditionQualifier;
import io.zennenex.guardian.persistence.model.abac.Policy;
import io.zennenex.guardian.persistence.model.abac.Resource;
import io.zennenex.guardian.persistence.model.abac.Service;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring component named policyManagerV2, whose four constructor arguments are supplied by Spring.
 */
@Component("policyManagerV2")
public class PolicyManager {

    private static final Logger LOG = LoggerFactory.getLogger(PolicyManager.class);

    /**
     * Read once at construction. Read methods consult it to skip their permission checks, while
     * refreshPolicyUpdateTime and the write methods ignore it.
     */
    private boolean allowReadEverything;
    private IUserDao userDao;
    private IPolicyDao policyDao;
    private IResourceServiceDao serviceDao;

    public PolicyManager(Environment env, IPolicyDao policyDao, IResourceServiceDao resourceServiceDao,
                         IUserDao userDao) {
        this.policyDao = policyDao;
        this.serviceDao = resourceServiceDao;
        this.userDao = userDao;
        // Converts the property to boolean and falls back to the configured default when it is
        // absent.
        this.allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname, boolean.class,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);

    }

    @SelfDefinedAuth
    public List<PolicyVo> getPolicies(SessionVo sessionVo, String serviceId) throws GuardianException {
        // The three conditions short-circuit left to right, so when allowReadEverything is true
        // neither AuthUtil call runs. The 403 is thrown only when all three fail.
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readPolicy")
                && !AuthUtil.checkGlobalAdmin(sessionVo, serviceId)) {
            throw new GuardianException(403, new String[]{"readPolicy"});
        }
        List<Policy> policies;
        // A null or empty serviceId lists policies of every service rather than filtering.
        if (StringUtils.isEmpty(serviceId)) {
            policies = policyDao.getPolicies();
        } else {
            Service service = serviceDao.getServiceByName(serviceId);
            // An unknown service name yields an empty list, not an error.
            if (service == null) {
                policies = new ArrayList<>();
            } else {
                policies = policyDao.getPoliciesByServiceId(service.getId());
            }
        }
        List<PolicyVo> policyVos = new ArrayList<>();
        // A null DAO result is treated as no rows, so callers always get a non-null list.
        if (policies != null) {
            for (Policy policy : policies) {
                policyVos.add(policy.toPolicyVo());
            }
        }
        return policyVos;
    }

    @SelfDefinedAuth
    public List<StatementVo> getStatements(SessionVo sessionVo, String serviceId) throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readPolicy")
                && !AuthUtil.checkGlobalAdmin(sessionVo, serviceId)) {
            throw new GuardianException(403, new String[]{"readPolicy"});
        }
        List<Statement> statements;
        if (StringUtils.isEmpty(serviceId)) {
            statements = policyDao.getStatements();
        } else {
            Service service = serviceDao.getServiceByName(serviceId);
            if (service == null) {
                // Unlike getPolicies, an unknown service does not short-circuit. The DAO is still
                // queried, with service id -1.
                statements = policyDao.findStatements(-1L);
            } else {
                statements = policyDao.findStatements(service.getId());
            }
        }
        List<StatementVo> statementVos = new ArrayList<>();
        if (statements != null) {
            for (Statement statement : statements) {
                statementVos.add(statement.toStatementVo());
            }
        }
        return statementVos;
    }

    @RequireAdminPriv(value = "addPolicy")
    public PolicyVo addPolicyVo(SessionVo sessionVo, PolicyVo policyVo) throws GuardianException {
        // The policy is re-read by the id the insert returned, so the caller sees the stored row.
        // A failed lookup returns null rather than throwing.
        long policyId = policyDao.addPolicy(new Policy(policyVo));
        Policy result = policyDao.getPolicyById(policyId);
        return result == null ? null : result.toPolicyVo();
    }

    @SelfDefinedAuth
    public PolicyVo getPolicyById(SessionVo sessionVo, long policyId) throws GuardianException {
        // Only readPolicy is accepted here, with no global-admin alternative, and assertAuthorized
        // is used rather than the boolean checks.
        if (!allowReadEverything) {
            AuthUtil.assertAuthorized(sessionVo, "readPolicy");
        }
        Policy result = policyDao.getPolicyById(policyId);
        return result == null ? null : result.toPolicyVo();
    }

    @RequireAdminPriv(value = "deletePolicy")
    public void deletePolicy(SessionVo sessionVo, long policyId) throws GuardianException {
        // Deleting an id that does not exist does nothing and raises no error.
        Policy result = policyDao.getPolicyById(policyId);
        if (result != null) {
            policyDao.deletePolicyById(policyId);
        }
    }

    @RequireAdminPriv(value = "updatePolicy")
    public PolicyVo updatePolicy(SessionVo sessionVo, PolicyVo policyVo) throws GuardianException {
        // The existence check runs first so that a missing id fails with error 70102, carrying the
        // id as text, before any update is attempted.
        Policy result = policyDao.getPolicyById(policyVo.getId());
        if (result == null) {
            throw new GuardianException(70102, new String[]{String.valueOf(policyVo.getId())});
        }
        Policy policy = policyDao.updatePolicy(new Policy(policyVo));
        return policy == null ? null : policy.toPolicyVo();
    }

    /**
     * No permission check guards this lookup.
     */
    public List<ConditionKeyOpVo> getConditionKeyOps() throws GuardianException {
        List<ConditionKeyOp> keyOps = policyDao.getConditionKeyOps();
        List<ConditionKeyOpVo> keyOpVos = new ArrayList<>();
        if (keyOps != null) {
            for (ConditionKeyOp keyOp : keyOps) {
                keyOpVos.add(keyOp.toConditionKeyOpVo());
            }
        }
        return keyOpVos;
    }

    public List<ConditionQualifierVo> getConditionQualifiers() throws GuardianException {
        List<ConditionQualifier> qualifiers = policyDao.getConditionQualifiers();
        List<ConditionQualifierVo> qualifierVos = new ArrayList<>();
        if (qualifiers != null) {
            for (ConditionQualifier qualifier : qualifiers) {
                qualifierVos.add(qualifier.toConditionQualifierVo());
            }
        }
        return qualifierVos;
    }

    /**
     * Check abac statements with req;
     */
    public PolicyResult checkPolicy(String username, ResourceVo resourceVo, String action, EnvContextVo contextVo)
            throws GuardianException {
        // Only statements matched to this resource are evaluated. If there are none, the method
        // returns NOT_APPLY without loading the user.
        List<Statement> statements = policyDao.findStatements(new Resource(resourceVo));
        if (statements != null && !statements.isEmpty()) {
            List<StatementExpression> expressions = new ArrayList<>();
            for (Statement statement : statements) {
                expressions.add(PolicyUtil.convert(statement));
            }
            // A bare UserVo holding only the name is the fallback. If the user is missing or the
            // read throws, evaluation still proceeds with it after a warning.
            UserVo userVo = new UserVo(username);
            try {
                UserVo getUser = userDao.getUser(username);
                if (getUser == null) {
                    LOG.warn("User {} doesn't exist", username);
                } else {
                    userVo = getUser;
                }
            } catch (GuardianException e) {
                LOG.warn("Cannot read user {}", username);
            }
            // The fully qualified name is needed because the imported PolicyUtil is the core util
            // class, which only converts statements into expressions.
            return io.zennenex.guardian.abac.core.utils.PolicyUtil
                    .checkStatements(userVo, action, contextVo, expressions);
        }
        return PolicyResult.NOT_APPLY;
    }

    /**
     * Refresh PolicyUpdateTime for services.
     * Requires the updatePolicy privilege or global admin of the service
     * @param sessionVo the informations of session
     * @param serviceName serviceName
     * @throws GuardianException GuardianException
     */
    @SelfDefinedAuth
    public Timestamp refreshPolicyUpdateTime(SessionVo sessionVo, String serviceName)
            throws GuardianException {
        // As a write path this ignores allowReadEverything. It needs updatePolicy or global admin
        // of the service.
        if (!AuthUtil.checkAuthorized(sessionVo, "updatePolicy")
                && !AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
            throw new GuardianException(403, new String[]{"updatePolicy"});
        }
        Service service = serviceDao.getServiceByName(serviceName);
        if (service == null) {
            // An unknown service name fails with error 56001, with "UNKNOWN" and the name as
            // arguments.
            throw new GuardianException(56001,
                    new String[]{"UNKNOWN", serviceName});
        }
        // The refresh must run before the read so that the returned timestamp is the freshly
        // written one.
        policyDao.refreshPolicyUpdateTime(service.getId());
        return policyDao.getPolicyUpdateTime(service.getId());
    }

    @SelfDefinedAuth
    public Timestamp getPolicyUpdateTime(SessionVo sessionVo, String serviceName)
            throws GuardianException {
        if (!allowReadEverything && !AuthUtil.checkAuthorized(sessionVo, "readPolicy")
                && !AuthUtil.checkGlobalAdmin(sessionVo, serviceName)) {
            throw new GuardianException(403, new String[]{"readPolicy"});
        }
        // An unknown service name is not an error: the DAO is queried with id -1.
        long serviceId = -1L;
        Service service = serviceDao.getServiceByName(serviceName);
        if (service != null) {
            serviceId = service.getId();
        }
        return policyDao.getPolicyUpdateTime(serviceId);
    }
}
