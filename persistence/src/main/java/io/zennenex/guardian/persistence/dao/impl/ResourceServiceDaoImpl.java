/*
 * Looks up a resource service by name through PolicyMapper.selectService, the same query
 * PolicyDaoImpl uses to resolve a policy's service, in one BaseDao.execute transaction.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.dao.iface.IResourceServiceDao;
import io.zennenex.guardian.persistence.mapper.PolicyMapper;
import io.zennenex.guardian.persistence.model.abac.Service;

public class ResourceServiceDaoImpl extends BaseDao implements IResourceServiceDao {

    public ResourceServiceDaoImpl() throws GuardianException {
    }

    @Override
    public Service getServiceByName(final String serviceName) throws GuardianException {
        return execute(session -> session.getMapper(PolicyMapper.class).selectService(serviceName));
    }
}
