/*
 * Serves attribute-based policies: listing and reading policies and statements, adding, updating
 * and deleting policies, and deciding whether a user may take an action on a resource. Two DAOs
 * come from the factory in the constructor, and assertDao checks both before any DAO call. Reads
 * pass when the allow-read-everything setting is on and otherwise need a Fortress ReviewMgrImpl
 * permission through AuthUtil; writes always need an AdminMgrImpl permission. Service names are
 * turned into ids through the service DAO before policies are queried by service. checkPolicy has
 * no session and builds its answer from the statements that match a resource, evaluated against
 * the user's stored record.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.abac.core.expr.StatementExpression;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.v2.ConditionKeyOpVo;
import io.zennenex.guardian.common.model.v2.ConditionQualifierVo;
import io.zennenex.guardian.common.model.v2.EnvContextVo;
import io.zennenex.guardian.common.model.v2.PolicyResult;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.core.util.PolicyUtil;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.model.abac.ConditionKeyOp;
import io.zennenex.guardian.persistence.model.abac.ConditionQualifier;
import io.zennenex.guardian.persistence.model.abac.Policy;
import io.zennenex.guardian.persistence.model.abac.Resource;
import io.zennenex.guardian.persistence.model.abac.Service;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PolicyManager {
    private static final Logger LOG = LoggerFactory.getLogger(PolicyManager.class);
    /**
     * Operation names paired with a Fortress manager class name in AuthUtil.checkPermission; list
     * and read go with ReviewMgrImpl, add, delete and update with AdminMgrImpl.
     */
    private static final String LIST_POLICY_PERM = "findPermissions";
    private static final String READ_POLICY_PERM = "readPermission";
    private static final String ADD_POLICY_PERM = "addPermission";
    private static final String DEL_POLICY_PERM = "deletePermission";
    private static final String UPDATE_POLICY_PERM = "updatePermission";
    IPolicyDao policyDao;
    IResourceServiceDao serviceDao;
    /**
     * Read once when the singleton is built, so changing the setting later has no effect until
     * restart.
     */
    private boolean allowReadEverything;

    /**
     * Either DAO may stay null if the factory throws; the error is logged at info level and
     * reported per call by assertDao.
     */
    private PolicyManager() {
        GuardianConfiguration conf = new GuardianConfiguration();
        allowReadEverything = conf.getBoolean(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);

        try {
            policyDao = GuardianDaoFactory.getPolicyDao();
        } catch (GuardianException e) {
            LOG.info("Error getting a policy DAO", e);
        }

        try {
            serviceDao = GuardianDaoFactory.getResourceServiceDao();
        } catch (GuardianException e) {
            LOG.info("Error getting a resource service DAO", e);
        }
    }

    /**
     * Static fields initialise in source order, so LOG above is already set when this constructor
     * may log.
     */
    private static PolicyManager instance = new PolicyManager();

    public static PolicyManager getInstance() {
        return instance;
    }

    /**
     * An empty serviceId lists all policies, and a service name with no match yields an empty list
     * without querying policies. A null list from the DAO also becomes an empty list.
     */
    public List<PolicyVo> getPolicies(Session session, String serviceId)
            throws GuardianException {
        if (!(allowReadEverything)
                && !(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", LIST_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"read policies"});
        assertDao();
        List<Policy> policies;
        if (StringUtils.isEmpty(serviceId))
            policies = policyDao.getPolicies();
        else {
            Service service = serviceDao.getServiceByName(serviceId);
            if (service == null)
                policies = new ArrayList<Policy>();
            else
                policies = policyDao.getPoliciesByServiceId(service.getId());
        }

        List<PolicyVo> policyVos = new ArrayList<PolicyVo>();
        if (policies != null) {
            for (Policy policy : policies)
                policyVos.add(policy.toPolicyVo());
        }
        return policyVos;
    }

    /**
     * Unlike getPolicies, an unknown service name does not short-circuit: statements are looked up
     * with service id -1 and whatever the DAO returns is converted.
     */
    public List<StatementVo> getStatements(Session session, String serviceId)
            throws GuardianException {
        if (!(allowReadEverything)
                && !(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", LIST_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"read statement"});
        assertDao();
        List<Statement> statements;
        if (StringUtils.isEmpty(serviceId))
            statements = policyDao.getStatements();
        else {
            Service service = serviceDao.getServiceByName(serviceId);
            if (service == null)
                statements = policyDao.findStatements(-1L);
            else
                statements = policyDao.findStatements(service.getId());
        }

        List<StatementVo> statementVos = new ArrayList<StatementVo>();
        if (statements != null) {
            for (Statement statement : statements)
                statementVos.add(statement.toStatementVo());
        }
        return statementVos;
    }

    /**
     * The DAO returns the new id, and the policy is read back by it so the result carries the
     * stored state; null if that read finds nothing.
     */
    public PolicyVo addPolicyVo(Session session, PolicyVo policyVo)
            throws GuardianException {
        if (!(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", ADD_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"add policies"});
        assertDao();
        long policyId = policyDao.addPolicy(new Policy(policyVo));
        Policy result = policyDao.getPolicyById(policyId);
        return result == null ? null : result.toPolicyVo();
    }

    public PolicyVo getPolicyById(Session session, long policyId)
            throws GuardianException {
        if (!(allowReadEverything)
                && !(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", READ_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"read a policy"});
        assertDao();
        Policy result = policyDao.getPolicyById(policyId);
        return result == null ? null : result.toPolicyVo();
    }

    /**
     * A policy id that does not exist is a silent no-op rather than an error.
     */
    public void deletePolicy(Session session, long policyId)
            throws GuardianException {
        if (!(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", DEL_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"delete a policy"});
        assertDao();
        Policy result = policyDao.getPolicyById(policyId);
        if (result != null)
            policyDao.deletePolicyById(policyId);
    }

    /**
     * The id in policyVo chooses the row; an unknown id gives 70102 with that id, and the result
     * is whatever the DAO's update returns, converted.
     */
    public PolicyVo updatePolicy(Session session, PolicyVo policyVo)
            throws GuardianException {
        if (!(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", UPDATE_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"delete a policy"});
        assertDao();
        Policy result = policyDao.getPolicyById(policyVo.getId());
        if (result == null)
            throw new GuardianException(70102, new String[]{String.valueOf(policyVo.getId())});
        Policy policy = policyDao.updatePolicy(new Policy(policyVo));
        return policy == null ? null : policy.toPolicyVo();
    }

    /**
     * Takes no session and checks no permission; like getConditionQualifiers it only converts the
     * DAO list, giving an empty list for null.
     */
    public List<ConditionKeyOpVo> getConditionKeyOps() throws GuardianException {
        assertDao();
        List<ConditionKeyOp> keyOps = policyDao.getConditionKeyOps();
        List<ConditionKeyOpVo> keyOpVos = new ArrayList<ConditionKeyOpVo>();
        if (keyOps != null) {
            for (ConditionKeyOp keyOp : keyOps)
                keyOpVos.add(keyOp.toConditionKeyOpVo());
        }
        return keyOpVos;
    }

    public List<ConditionQualifierVo> getConditionQualifiers() throws GuardianException {
        assertDao();
        List<ConditionQualifier> qualifiers = policyDao.getConditionQualifiers();
        List<ConditionQualifierVo> qualifierVos = new ArrayList<ConditionQualifierVo>();
        if (qualifiers != null) {
            for (ConditionQualifier qualifier : qualifiers)
                qualifierVos.add(qualifier.toConditionQualifierVo());
        }
        return qualifierVos;
    }

    /**
     * No session or permission check. If no statement matches the resource the answer is NOT_APPLY
     * before the user is even looked up. The fully qualified abac PolicyUtil is needed because the
     * core PolicyUtil imported above has the same simple name.
     */
    public PolicyResult checkPolicy(String username, ResourceVo resourceVo, String action,
                                    EnvContextVo contextVo) throws GuardianException {
        assertDao();
        List<Statement> statements = policyDao.findStatements(new Resource(resourceVo));
        if (statements == null || statements.size() == 0)
            return PolicyResult.NOT_APPLY;
        List<StatementExpression> expressions = new ArrayList<StatementExpression>();
        for (Statement statement : statements)
            expressions.add(PolicyUtil.convert(statement));
        // Fallback holding only the username, kept if the lookup below throws so evaluation still
        // runs.
        UserVo userVo = new UserVo(username);
        try {
            // Null session, matching this method having no caller session to pass on.
            userVo = UserManager.getInstance().getUser(null, new UserVo(username));
        } catch (GuardianException e) {
            LOG.warn("Cannot read user {}", username);
        }
        return io.zennenex.guardian.abac.core.utils.PolicyUtil.checkStatements(userVo, action, contextVo, expressions);
    }

    /**
     * Needs the update permission and a known service (56001 otherwise); the returned time is read
     * back after the refresh, so it reflects what was stored.
     */
    public Timestamp refreshPolicyUpdateTime(Session session, String serviceName)
            throws GuardianException {
        if (!(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", UPDATE_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"refresh policy update time"});

        assertDao();
        Service service = serviceDao.getServiceByName(serviceName);
        if (service == null)
            throw new GuardianException(56001, new String[]{"UNKNOWN", serviceName});
        policyDao.refreshPolicyUpdateTime(service.getId());
        return policyDao.getPolicyUpdateTime(service.getId());
    }

    public Timestamp getPolicyUpdateTime(Session session, String serviceName)
            throws GuardianException {
        if (!(allowReadEverything)
                && !(AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.ReviewMgrImpl", READ_POLICY_PERM)))
            throw new GuardianException(403, new String[]{"read update time of a policy"});

        assertDao();
        // Stays -1 when the service name matches nothing, and the DAO is then asked for that id
        // instead of an error being thrown.
        long serviceId = -1;
        Service service = serviceDao.getServiceByName(serviceName);
        if (service != null)
            serviceId = service.getId();
        return policyDao.getPolicyUpdateTime(serviceId);
    }

    /**
     * Only a null session may proceed; any real session gets 403 before the DAO is touched.
     */
    public void clearPolicesAndServices(Session session)
            throws GuardianException {
        if (session != null)
            throw new GuardianException(403, new String[]{"clear all policies and services"});
        assertDao();
        policyDao.clearPolicesAndServices();
    }

    /**
     * The policy DAO is checked first, so when both are missing the error names the policy DAO.
     */
    private void assertDao()
            throws GuardianException {
        if (policyDao == null)
            throw new GuardianException(70000, new String[]{"Cannot get an policy DAO"});
        if (serviceDao == null)
            throw new GuardianException(70000, new String[]{"Cannot get an resource service DAO"});
    }
}
