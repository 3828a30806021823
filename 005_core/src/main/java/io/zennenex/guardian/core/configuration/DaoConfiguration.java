/*
 * Turns the persistence layer's DAO lookups into Spring beans: each method delegates to the
 * matching static getter on GuardianDaoFactory and returns the DAO under its interface type, so
 * other beans can receive any of these seventeen DAOs by injection. Bean names follow the method
 * names, for example userDao or auditRecordDao. Under the default singleton scope, each getter is
 * invoked once, when the context first builds that bean.
 */
package io.zennenex.guardian.core.configuration;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;
import io.zennenex.guardian.persistence.dao.iface.IAdminPermDao;
import io.zennenex.guardian.persistence.dao.iface.IAdminRoleDao;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.persistence.dao.iface.IChangeListDao;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;
import io.zennenex.guardian.persistence.dao.iface.IGroupDao;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.dao.iface.IPasswordPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IPermDao;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.dao.iface.IQuotaDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceDao;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.dao.iface.IRoleDao;
import io.zennenex.guardian.persistence.dao.iface.IServiceDao;
import io.zennenex.guardian.persistence.dao.iface.IUserDao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Naming the configuration bean explicitly means another class with the simple name
 * DaoConfiguration in a different package does not collide with it under Spring's default
 * decapitalized class-name bean name.
 */
@Configuration("guardianCoreDaoConfiguration")
public class DaoConfiguration {

    @Bean
    IUserDao userDao() throws GuardianException {
        return GuardianDaoFactory.getUserDao();
    }

    @Bean
    IRoleDao roleDao() throws GuardianException {
        return GuardianDaoFactory.getRoleDao();
    }

    @Bean
    IGroupDao groupDao() throws GuardianException {
        return GuardianDaoFactory.getGroupDao();
    }

    @Bean
    IPermDao permDao() throws GuardianException {
        return GuardianDaoFactory.getPermDao();
    }

    @Bean
    IQuotaDao quotaDao() throws GuardianException {
        return GuardianDaoFactory.getQuotaDao();
    }

    @Bean
    IAdminRoleDao adminRoleDao() throws GuardianException {
        return GuardianDaoFactory.getAdminRoleDao();
    }

    @Bean
    IAdminPermDao adminPermDao() throws GuardianException {
        return GuardianDaoFactory.getAdminPermDao();
    }

    @Bean
    IPasswordPolicyDao passwordPolicyDao() throws GuardianException {
        return GuardianDaoFactory.getPasswordPolicyDao();
    }

    @Bean
    IResourceDao resourceDao() throws GuardianException {
        return GuardianDaoFactory.getResourceDao();
    }

    @Bean
    IDomainDao domainDao() throws GuardianException {
        return GuardianDaoFactory.getDomainDao();
    }

    @Bean
    IServiceDao serviceDao() throws GuardianException {
        return GuardianDaoFactory.getServiceDao();
    }

    @Bean
    IPolicyDao policyDao() throws GuardianException {
        return GuardianDaoFactory.getPolicyDao();
    }

    @Bean
    IResourceServiceDao resourceServiceDao() throws GuardianException {
        return GuardianDaoFactory.getResourceServiceDao();
    }

    @Bean
    IChangeListDao changeListDao() throws GuardianException {
        return GuardianDaoFactory.getChangeListDao();
    }

    /**
     * Unlike its neighbours, this method declares no GuardianException, which Java only permits
     * because GuardianDaoFactory.getAuditRecordDao declares no checked exception.
     */
    @Bean
    IAuditRecordDao auditRecordDao() {
        return GuardianDaoFactory.getAuditRecordDao();
    }

    @Bean
    IAccessTokenDao accessTokenDao() throws GuardianException {
        return GuardianDaoFactory.getAccessTokenDao();
    }

    @Bean
    ILabelDao labelDao() throws GuardianException {
        return GuardianDaoFactory.getLabelDao();
    }
}
