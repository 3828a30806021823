/*
 * Hands out one shared instance per DAO interface, made on first request and kept in a static
 * field. Every getter is static synchronized, so all of them share the class lock and concurrent
 * first calls cannot build two instances. When a DAO constructor throws, the assignment never
 * happens and the field stays null, so the next call tries again. The audit getter differs: it
 * chooses its class by reflection from configuration and falls back to the file implementation
 * instead of failing.
 */
package io.zennenex.guardian.persistence.dao;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;
import io.zennenex.guardian.persistence.dao.impl.AccessTokenDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.AuditRecordDaoFileImpl;
import io.zennenex.guardian.persistence.dao.impl.ChangeListDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.DomainDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.LabelDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.PolicyDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.ResourceServiceDaoImpl;
import io.zennenex.guardian.persistence.dao.impl.ServiceDaoImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one instance of each DAO, made on first use. The database ones fail with GuardianException
 * when the database is not configured.
 */
public class GuardianDaoFactory {

    /**
     * Used only by the audit DAO fallback.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GuardianDaoFactory.class);

    /**
     * Each field is written only inside its own synchronized getter; null means not built yet, or
     * the last attempt threw.
     */
    private static IAccessTokenDao accessTokenDao;
    private static IAuditRecordDao auditRecordDao;
    private static IChangeListDao changeListDao;
    private static ILabelDao labelDao;
    private static IPolicyDao policyDao;
    private static IResourceServiceDao resourceServiceDao;
    private static IServiceDao serviceDao;
    private static IDomainDao domainDao;

    /**
     * Only the static getters are meant to be used.
     */
    private GuardianDaoFactory() {
    }

    /**
     * The GuardianException declared here can come only from the constructor.
     */
    public static synchronized IAccessTokenDao getAccessTokenDao() throws GuardianException {
        if (accessTokenDao == null) {
            accessTokenDao = new AccessTokenDaoImpl();
        }
        return accessTokenDao;
    }

    /**
     * The class named by guardian.server.audit.dao.impl (the log file by default). When it cannot
     * be made, the error is logged and audit records go to the log file.
     */
    public static synchronized IAuditRecordDao getAuditRecordDao() {
        if (auditRecordDao == null) {
            // The setting is read only on the first successful build; later changes to it do not
            // affect the instance already kept.
            String impl = new GuardianConfiguration().get(GuardianVars.GUARDIAN_SERVER_AUDIT_DAO_IMPL.varname,
                    GuardianVars.GUARDIAN_SERVER_AUDIT_DAO_IMPL.defaultVal);
            try {
                // The class needs a public no-argument constructor. A class that does not
                // implement IAuditRecordDao fails the cast with ClassCastException, a
                // RuntimeException, and so lands in the fallback. A null name makes trim throw
                // NullPointerException, which is caught the same way.
                auditRecordDao = (IAuditRecordDao) Class.forName(impl.trim()).getConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOG.error("Cannot create the audit record DAO {}, audit records go to the log file", impl, e);
                // The fallback is stored, so the failing class is not tried again and the error is
                // logged once.
                auditRecordDao = new AuditRecordDaoFileImpl();
            }
        }
        return auditRecordDao;
    }

    /**
     * Same lazy pattern as the other database DAOs; a failed construction leaves the field null
     * for a retry.
     */
    public static synchronized IChangeListDao getChangeListDao() throws GuardianException {
        if (changeListDao == null) {
            changeListDao = new ChangeListDaoImpl();
        }
        return changeListDao;
    }

    public static synchronized ILabelDao getLabelDao() throws GuardianException {
        if (labelDao == null) {
            labelDao = new LabelDaoImpl();
        }
        return labelDao;
    }

    public static synchronized IPolicyDao getPolicyDao() throws GuardianException {
        if (policyDao == null) {
            policyDao = new PolicyDaoImpl();
        }
        return policyDao;
    }

    public static synchronized IResourceServiceDao getResourceServiceDao() throws GuardianException {
        if (resourceServiceDao == null) {
            resourceServiceDao = new ResourceServiceDaoImpl();
        }
        return resourceServiceDao;
    }

    public static synchronized IServiceDao getServiceDao() throws GuardianException {
        if (serviceDao == null) {
            serviceDao = new ServiceDaoImpl();
        }
        return serviceDao;
    }

    public static synchronized IDomainDao getDomainDao() throws GuardianException {
        if (domainDao == null) {
            domainDao = new DomainDaoImpl();
        }
        return domainDao;
    }
}
