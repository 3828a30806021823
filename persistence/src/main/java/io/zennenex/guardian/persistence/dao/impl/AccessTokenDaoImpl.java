/*
 * Stores and reads access tokens through AccessTokenMapper, with each method wrapped in one
 * BaseDao.execute call. Each call therefore opens its own session and transaction and commits when
 * the mapper returns. Tokens are found by id, by owner or by their content string, and updates and
 * deletes go by id. A MyBatis PersistenceException reaches the caller as GuardianException 70000.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;
import io.zennenex.guardian.persistence.mapper.AccessTokenMapper;

import java.util.List;

public class AccessTokenDaoImpl extends BaseDao implements IAccessTokenDao {

    public AccessTokenDaoImpl() throws GuardianException {
    }

    @Override
    public void addAccessToken(final AccessTokenVo accessTokenVo) throws GuardianException {
        execute(session -> session.getMapper(AccessTokenMapper.class).insert(accessTokenVo));
    }

    @Override
    public AccessTokenVo getAccessTokenById(final long id) throws GuardianException {
        return execute(session -> session.getMapper(AccessTokenMapper.class).selectById(id));
    }

    @Override
    public List<AccessTokenVo> getAccessTokenByOwner(final String owner) throws GuardianException {
        return execute(session -> session.getMapper(AccessTokenMapper.class).selectByOwner(owner));
    }

    @Override
    public void updateAccessTokenById(final AccessTokenVo accessTokenVo) throws GuardianException {
        // No two calls share a transaction, so an add followed by an update commits twice, and a
        // failure in the update leaves the added row in place.
        execute(session -> session.getMapper(AccessTokenMapper.class).updateById(accessTokenVo));
    }

    @Override
    public void deleteAccessTokenById(final long id) throws GuardianException {
        execute(session -> session.getMapper(AccessTokenMapper.class).deleteById(id));
    }

    @Override
    public AccessTokenVo getAccessTokenByContent(final String content) throws GuardianException {
        return execute(session -> session.getMapper(AccessTokenMapper.class).selectByContent(content));
    }
}
