package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenVo;

import java.util.List;

/**
 * Access tokens. The content of a token is unique; expiry times are kept to the second.
 */
public interface IAccessTokenDao {

    /**
     * Stores the token and sets its generated id on it. A token without hidden flag is not hidden.
     */
    void addAccessToken(AccessTokenVo accessTokenVo) throws GuardianException;

    AccessTokenVo getAccessTokenById(long id) throws GuardianException;

    /**
     * The tokens of the owner; a null or empty owner gives every token.
     */
    List<AccessTokenVo> getAccessTokenByOwner(String owner) throws GuardianException;

    /**
     * Updates the name, status, source and destination patterns and expiry time the token carries
     * (not null) of the token with its id.
     */
    void updateAccessTokenById(AccessTokenVo accessTokenVo) throws GuardianException;

    void deleteAccessTokenById(long id) throws GuardianException;

    AccessTokenVo getAccessTokenByContent(String content) throws GuardianException;
}
