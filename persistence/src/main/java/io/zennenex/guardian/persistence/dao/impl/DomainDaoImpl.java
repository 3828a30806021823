/*
 * Keeps each realm's domain as a JSON string and writes and reads it through DomainMapper, one
 * BaseDao.execute transaction per call. addDomain goes through the mapper's upsert while
 * updateDomain uses its update, so the two differ only in that mapper path. The JSON is stored and
 * returned as plain text and is never parsed here.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;
import io.zennenex.guardian.persistence.mapper.DomainMapper;

public class DomainDaoImpl extends BaseDao implements IDomainDao {

    public DomainDaoImpl() throws GuardianException {
    }

    @Override
    public void addDomain(final String realm, final String domainJson) throws GuardianException {
        execute(session -> session.getMapper(DomainMapper.class).upsert(realm, domainJson));
    }

    @Override
    public void updateDomain(final String realm, final String domainJson) throws GuardianException {
        execute(session -> session.getMapper(DomainMapper.class).update(realm, domainJson));
    }

    @Override
    public void deleteDomain(final String realm) throws GuardianException {
        execute(session -> session.getMapper(DomainMapper.class).delete(realm));
    }

    @Override
    public String getDomain(final String realm) throws GuardianException {
        return execute(session -> session.getMapper(DomainMapper.class).select(realm));
    }
}
